/*
 * Checks that UIUtil.toPinYin maps a name to the upper-case initial of its first non-blank
 * character, by pinyin or Latin letter, with ' ' for a digit or null, and that sorting
 * BrandInfoModel objects orders them by that head letter.
 */
package com.dalnovio.android;

import static org.junit.Assert.assertEquals;

import com.dalnovio.android.net.model.BrandInfoModel;
import com.dalnovio.android.utils.UIUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class CatalogueRulesTest {

    private static BrandInfoModel brand(String name) {
        return new BrandInfoModel(1, name, 1, "", "", "", "", "", "", "", 0f);
    }

    @Test
    public void brandsSortByThePinyinInitialOfTheirName() {
        assertEquals('A', UIUtil.toPinYin("安柔"));
        assertEquals('Z', UIUtil.toPinYin(" 知音"));
        assertEquals('B', UIUtil.toPinYin("bella"));
        assertEquals(' ', UIUtil.toPinYin("3号"));
        assertEquals(' ', UIUtil.toPinYin(null));

        List<BrandInfoModel> brands = new ArrayList<>();
        for (String name : new String[]{"悦享", "Zen", "贝舒", "3号", "安柔", "暖心", "Apex"}) {
            brands.add(brand(name));
        }
        // Collections.sort is stable and uses the model's natural order: ' ' sorts before 'A', and
        // 安柔 stays ahead of Apex because it was added first.
        Collections.sort(brands);
        StringBuilder order = new StringBuilder();
        for (BrandInfoModel b : brands) {
            order.append(b.getBrandName()).append(b.getHeadLetter()).append(',');
        }
        // no initial first, then A-Z; brands with one initial keep their order
        assertEquals("3号 ,安柔A,ApexA,贝舒B,暖心N,悦享Y,ZenZ,", order.toString());
    }
}
