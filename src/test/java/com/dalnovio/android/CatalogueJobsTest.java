/*
 * Drives MainActivity's product tab and the catalogue screens (search results, product detail,
 * brand products, the brand list with its letter side bar, company info) under Robolectric on the
 * seed catalogue behind TestSupport.server(). Small helpers launch a screen, type a query and
 * press Enter, read text views, count adapter items and pop the next started intent to check its
 * target class. waitFor polls until asynchronous replies are shown. Two tests hold server replies
 * with TestSupport.holdingReplies, so they can act on the results while later search pages are
 * still pending.
 */
package com.dalnovio.android;

import static com.dalnovio.android.TestSupport.server;
import static com.dalnovio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import com.dalnovio.android.ui.product.ProductFragment;
import com.dalnovio.android.utils.AndroidUtil;
import com.dalnovio.android.view.SideBarView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The product tab and the catalogue screens on the backend stand-in's seed catalogue.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogueJobsTest {
    private static final String COMPANY1 = "星河健康科技有限公司";

    /**
     * Runs only the tasks already due on the paused main looper; delayed posts need idleFor.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the main looper's clock by ms and runs every task that falls due, such as the tab's
     * delayed reload or the side-bar bubble's hide.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * server() is called first, then setup() takes the activity through create, start and resume
     * before it is returned.
     */
    private static <T extends Activity> T launch(Class<T> screen, Intent extras) {
        server();
        return Robolectric.buildActivity(screen, extras).setup().get();
    }

    /**
     * Sends only an ACTION_DOWN Enter key, which is enough for these search boxes to run their
     * search, then idles so the posted work runs.
     */
    private static void enter(EditText box, String text) {
        box.setText(text);
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Counts every adapter item, not only laid-out children, so rows that are scrolled off still
     * count.
     */
    private static int count(RecyclerView list) {
        return list.getAdapter().getItemCount();
    }

    /**
     * getNextStartedActivity removes the intent from the queue, so each call consumes one start.
     * If nothing was started, next is null and the line throws instead of failing the assert.
     */
    private static Intent next(Activity a, Class<?> screen) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Clears the toasts after matching, so a later wait for the same text cannot pass on this one.
     */
    private static void waitForToast(Activity a, int resId) {
        waitFor(() -> a.getString(resId).equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    /**
     * The touch lands at the view's horizontal middle with down time 0; idling afterwards lets
     * posted scrolls and visibility changes run.
     */
    private static void touch(View view, int action, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, view.getWidth() / 2f, y, 0));
        idle();
    }

    @Test
    public void productTabShowsAdsBrandsAndProductsAndFiltersBySellType() {
        server();
        TestSupport.signIn("13900000701");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !AndroidUtil.getSPString("mAppAdModel").isEmpty());
        main.findViewById(R.id.navigation_product2).performClick();
        idleFor(1000); // the tab reloads 200 ms after it resumes

        RecyclerView brands = main.findViewById(R.id.rvBrand);
        ListView products = main.findViewById(R.id.lvProduct);
        ImageView adCenter = main.findViewById(R.id.ivAdCenter);
        // A ViewPager2's only child is its internal RecyclerView, whose children are the ad pages.
        RecyclerView adPages = (RecyclerView) ((ViewPager2) main.findViewById(R.id.vp2ADTopImage)).getChildAt(0);
        // the ad images come from the ads MainActivity cached, loaded from the stand-in
        waitFor(() -> count(brands) == 12 && products.getCount() == 1 + 4 && adCenter.getDrawable() != null
                && ((ImageView) adPages.getChildAt(0)).getDrawable() != null);
        // The product ListView has one row more than its products (1 + 4), so getView(1) below
        // reads the first product row.
        assertEquals(4, adPages.getAdapter().getItemCount());
        assertEquals("悦享", text(brands.getChildAt(0), R.id.tvBrandName));
        // Builds a fresh row from the adapter instead of reading a laid-out child, which may not
        // exist yet.
        View row = products.getAdapter().getView(1, null, products);
        assertEquals("智能测温文胸", text(row, R.id.mainTitle));
        assertEquals("脉冲理疗仪", text(row, R.id.mainTitle2));

        ViewPager sellTypes = main.findViewById(R.id.vpSellType);
        // Clicks the sell-type page titled "新品", which narrows the product list to 1 + 2 rows.
        for (int i = 0; i < sellTypes.getChildCount(); i++) {
            if (text(sellTypes.getChildAt(i), R.id.tvMainTitle).equals("新品")) {
                sellTypes.getChildAt(i).performClick();
            }
        }
        waitFor(() -> products.getCount() == 1 + 2);
        row = products.getAdapter().getView(2, null, products);
        assertEquals("护眼按摩仪", text(row, R.id.mainTitle));
        assertEquals(View.GONE, row.findViewById(R.id.ivRight).getVisibility());

        // a pull reloads brands, products (still the chosen sell type) and ads, then the spinner stops
        SwipeRefreshLayout pull = main.findViewById(R.id.srlContainer);
        // setRefreshing(true) does not call the refresh listener, so onRefresh is invoked by hand
        // to stand for the pull.
        pull.setRefreshing(true);
        ProductFragment tab = (ProductFragment) main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
        tab.onRefresh();
        waitFor(() -> !pull.isRefreshing());
        assertEquals(1 + 2, products.getCount());

        // The right-hand click area of product row 1 opens product 3.
        products.getAdapter().getView(1, null, products).findViewById(R.id.rightClickContainer).performClick();
        assertEquals(3, next(main, ProductDetailActivity.class).getIntExtra("productId", 0));
        brands.getChildAt(0).performClick();
        Intent brand = next(main, BrandProductInfosActivity.class);
        assertEquals(1, brand.getIntExtra("brandId", 0));
        assertEquals(COMPANY1, brand.getStringExtra("brandName"));
        main.findViewById(R.id.tvMoreBrand).performClick();
        next(main, MoreBrandsActivity.class);
        EditText search = main.findViewById(R.id.editSearch);
        enter(search, "按摩");
        assertEquals("按摩", next(main, ProductResultActivity.class).getStringExtra("search"));
        // The tab clears its search box once the result screen is started.
        assertEquals("", search.getText().toString());
    }

    @Test
    public void searchShowsHitsTheTabsFilterAndAResultOpensItsScreen() {
        ProductResultActivity a = launch(ProductResultActivity.class, new Intent().putExtra("search", "按摩"));
        RecyclerView grid = a.findViewById(R.id.recyclerView);
        waitFor(() -> count(grid) == 5);
        // No wait follows this click, so the product filter acts at once on the 5 hits already
        // loaded and leaves 4.
        a.findViewById(R.id.tvCommodity).performClick();
        assertEquals(4, count(grid));
        a.findViewById(R.id.tvBrand).performClick();
        idle();
        assertEquals(1, count(grid));
        assertEquals("暖心", text(grid.getChildAt(0), R.id.tvProductName));
        grid.getChildAt(0).findViewById(R.id.itemClick).performClick();
        Intent brand = next(a, BrandProductInfosActivity.class);
        assertEquals(3, brand.getIntExtra("brandId", 0));
        assertEquals("云舒智能电子有限公司", brand.getStringExtra("brandName"));

        // Back on the whole tab, the first cell is product 3.
        a.findViewById(R.id.tvWhole).performClick();
        idle();
        grid.getChildAt(0).findViewById(R.id.itemClick).performClick();
        Intent product = next(a, ProductDetailActivity.class);
        assertEquals(3, product.getIntExtra("productId", 0));
        assertEquals("震动按摩器", product.getStringExtra("productName"));

        // A query with no match shows the empty layout and hides the grid.
        enter(a.findViewById(R.id.editSearch), "没有这种东西");
        waitFor(() -> a.findViewById(R.id.linearEmpty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, grid.getVisibility());
    }

    @Test
    public void searchChainsFullPagesUntilAShortOne() {
        // "" matches the whole catalogue: 8 products and 12 brands, two full pages of 10, then an empty one
        ProductResultActivity a = launch(ProductResultActivity.class, new Intent().putExtra("search", ""));
        RecyclerView grid = a.findViewById(R.id.recyclerView);
        waitFor(() -> count(grid) == 20);
        a.findViewById(R.id.tvBrand).performClick();
        // Of the 20 loaded items, 12 are brands and the other 8 products.
        assertEquals(12, count(grid));
        // a new search starts again at page 1 and replaces the results
        enter(a.findViewById(R.id.editSearch), "暖");
        // The new query's 2 results replace the old 20 rather than being added to them.
        waitFor(() -> count(grid) == 2);
    }

    /**
     * One recorded call per requested page of search/all.
     */
    private static int searches() {
        return server().calls("search/all").size();
    }

    /**
     * Searches "" (two full pages, then an empty one) and runs steps once the first page shows,
     * while the stand-in holds its reply to the second.
     */
    private static ProductResultActivity searchAllThen(java.util.function.Consumer<ProductResultActivity> steps) {
        int asked = searches();
        List<ProductResultActivity> a = new ArrayList<>();
        // The launch runs while replies are held, so the first page cannot be shown during setup.
        TestSupport.holdingReplies(() -> a.add(launch(ProductResultActivity.class, new Intent().putExtra("search", ""))));
        long end = System.currentTimeMillis() + 10_000;
        while (searches() == asked && System.currentTimeMillis() < end) SystemClock.sleep(10); // answered, not yet shown
        // While replies are held a second time, the wait sees the first page (10 items), and steps
        // run before the server answers the request for page 2.
        TestSupport.holdingReplies(() -> {
            waitFor(() -> count(a.get(0).findViewById(R.id.recyclerView)) == 10);
            steps.accept(a.get(0));
        });
        return a.get(0);
    }

    @Test
    public void aTabChosenWhileResultsLoadFiltersTheLaterPagesWhichLoadWhole() {
        int asked = searches();
        ProductResultActivity a = searchAllThen(s -> {
            s.findViewById(R.id.tvBrand).performClick();
            assertEquals(2, count(s.findViewById(R.id.recyclerView)));
        });
        // asked + 3 means page 1, page 2 and the empty page 3.
        waitFor(() -> searches() == asked + 3);
        assertEquals(12, count(a.findViewById(R.id.recyclerView)));
        // The third call (index asked + 2) was still sent with type "0", so later pages load whole
        // while the tab filters them after they arrive.
        assertEquals("0", server().calls("search/all").get(asked + 2).get("type"));
    }

    @Test
    public void aNewSearchWhileResultsLoadDropsThePagesOfTheOldOne() {
        int asked = searches();
        ProductResultActivity a = searchAllThen(s -> enter(s.findViewById(R.id.editSearch), "暖"));
        long end = System.currentTimeMillis() + 1000;
        // Nothing countable changes, so it waits a full second of wall time for the held replies
        // to arrive.
        waitFor(() -> System.currentTimeMillis() > end); // both replies come and are shown
        assertEquals(2, count(a.findViewById(R.id.recyclerView)));
        // asked + 3 counts page 1 and the held page 2 of "", then page 1 of "暖"; the old search
        // does not go on to its page 3.
        assertEquals(asked + 3, searches());
    }

    @Test
    public void productDetailShowsPhotosAndSpecificationsAndOpensTheBrand() {
        ProductDetailActivity a = launch(ProductDetailActivity.class,
                new Intent().putExtra("productId", 1).putExtra("productName", "智能测温文胸"));
        // The brand name appearing is the sign that the product reply was shown.
        waitFor(() -> text(a.getWindow().getDecorView(), R.id.tvBrandName).equals("安柔"));
        assertEquals("智能测温文胸", text(a.getWindow().getDecorView(), R.id.tvAllTitle));
        assertEquals(COMPANY1, ((TextView) a.findViewById(R.id.tvProducer)).getText().toString());
        assertEquals("Type-C", ((TextView) a.findViewById(R.id.tvInterfaceType)).getText().toString());
        assertEquals("7天", ((TextView) a.findViewById(R.id.tvXuhangTime)).getText().toString());
        assertEquals("一年质保", ((TextView) a.findViewById(R.id.tvAfterSell)).getText().toString());
        assertEquals(2, ((ViewPager2) a.findViewById(R.id.vp2AD)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.indicate1).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.indicate2).getVisibility());
        assertEquals(1 + 1, ((ListView) a.findViewById(R.id.listView)).getCount());

        TextView put = a.findViewById(R.id.tvPut);
        // Each click toggles linearPut and switches tvPut's label between retract and view_all;
        // idling in between lets posted work finish.
        put.performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.linearPut).getVisibility());
        assertEquals(a.getString(R.string.retract), put.getText().toString());
        idle();
        put.performClick();
        assertEquals(View.GONE, a.findViewById(R.id.linearPut).getVisibility());
        assertEquals(a.getString(R.string.view_all), put.getText().toString());

        a.findViewById(R.id.goCompanyDetail).performClick();
        assertEquals(2, next(a, BrandInfoActivity.class).getIntExtra("brandId", 0));
    }

    @Test
    public void shareCardCarriesTheQrCodeAndTheSavedImageGoesToWeChatMomentsAndQq() throws Exception {
        // as on a device, the public pictures folder lies under the external storage root that the FileProvider serves
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        ProductDetailActivity a = launch(ProductDetailActivity.class,
                new Intent().putExtra("productId", 1).putExtra("productName", "智能测温文胸"));
        waitFor(() -> text(a.getWindow().getDecorView(), R.id.tvBrandName).equals("安柔"));
        a.findViewById(R.id.tvRightTitle).performClick();
        idle();
        View card = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("智能测温文胸", text(card, R.id.tvMainTitle));
        assertEquals("30点贴身测温，记录每日体温变化", text(card, R.id.tvSubTitle));
        // Copies the QR bitmap's pixels and decodes them with ZXing's QRCodeReader to check the
        // product info address it carries for productId 1.
        Bitmap qr = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.imgQRCode)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        assertEquals("https://shop.example/app_product_client/get_product_info?productId=1", new QRCodeReader().decode(
                new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());

        // Sharing before saving only shows a toast and starts no activity.
        card.findViewById(R.id.btShareFriends).performClick();
        waitForToast(a, R.string.Please_save_the_picture_first);
        assertNull(shadowOf(a).getNextStartedActivity());

        card.findViewById(R.id.btSave).performClick();
        waitForToast(a, R.string.Image_saved_successfully);
        TestSupport.assertSharesTheSavedPicture(a, card);
    }

    @Test
    public void brandProductsFilterByNameAndTheHeaderOpensBrandInfo() {
        BrandProductInfosActivity a = launch(BrandProductInfosActivity.class, new Intent()
                .putExtra("brandId", 2).putExtra("brandName", COMPANY1).putExtra("brandLogo", "http://x/logo.png"));
        RecyclerView grid = a.findViewById(R.id.rcCompanyProduct);
        waitFor(() -> count(grid) == 2);
        assertEquals(COMPANY1, ((TextView) a.findViewById(R.id.tvCompanyName)).getText().toString());
        EditText search = a.findViewById(R.id.editSearch);
        // An empty query shows search_empty.
        enter(search, "");
        waitForToast(a, R.string.search_empty);
        enter(search, "护腰");
        assertEquals(1, count(grid));
        // A query with no match shows search_not_found and keeps the previous single result;
        // imgClear then brings back both products.
        enter(search, "没有");
        waitForToast(a, R.string.search_not_found);
        assertEquals(1, count(grid));
        a.findViewById(R.id.imgClear).performClick();
        assertEquals(2, count(grid));
        idle();
        grid.getChildAt(0).performClick();
        assertEquals(1, next(a, ProductDetailActivity.class).getIntExtra("productId", 0));

        a.findViewById(R.id.topContainer).performClick();
        // Launches BrandInfoActivity with the very intent the header started, so the extras it
        // reads are the ones the brand screen sends.
        BrandInfoActivity info = launch(BrandInfoActivity.class, next(a, BrandInfoActivity.class));
        TextView desc = info.findViewById(R.id.tvCompanyDesc);
        waitFor(() -> desc.getText().toString().equals("安柔贴身测温，关爱女性健康。"));
        assertEquals(COMPANY1, ((TextView) info.findViewById(R.id.tvAllTitle)).getText().toString());
    }

    @Test
    public void moreBrandsSortsAToZSearchesAndTheSideBarJumpsToALetter() {
        MoreBrandsActivity a = launch(MoreBrandsActivity.class, new Intent());
        RecyclerView list = a.findViewById(R.id.recyclerView);
        waitFor(() -> count(list) == 12);
        idle();
        assertEquals("安柔", text(list.getChildAt(0), R.id.tvBrandName));
        assertEquals("贝舒", text(list.getChildAt(1), R.id.tvBrandName));
        assertEquals("迪乐", text(list.getChildAt(2), R.id.tvBrandName));

        a.findViewById(R.id.tvSortByLetter).performClick();
        idle();
        SideBarView bar = a.findViewById(R.id.sideBraView);
        TextView bubble = a.findViewById(R.id.tvShowSide);
        // With 26 equal slots, y = 10.5 slots falls in the middle of slot 10, the letter K.
        float letter = bar.getHeight() / 26f;
        touch(bar, MotionEvent.ACTION_DOWN, letter * 10.5f); // K
        assertEquals(View.VISIBLE, bubble.getVisibility());
        assertEquals("K", bubble.getText().toString());
        // Jumping to K scrolls so position 3 is first, with three brands listed before it.
        assertEquals(3, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
        assertEquals("康宁", text(list.getChildAt(0), R.id.tvBrandName));
        touch(bar, MotionEvent.ACTION_UP, letter * 10.5f);
        idleFor(1000);
        assertEquals(View.GONE, bubble.getVisibility());
        // Back with the letter panel open closes the panel and does not finish the screen.
        a.onBackPressed();
        assertEquals(View.GONE, a.findViewById(R.id.linearSortByLetter).getVisibility());
        assertFalse(a.isFinishing());

        EditText search = a.findViewById(R.id.editSearch);
        enter(search, "舒");
        // "舒" matches 2 of the 12 brands.
        assertEquals(2, count(list));
        enter(search, "没有");
        waitForToast(a, R.string.search_not_found);
        a.findViewById(R.id.imgClear).performClick();
        assertEquals(12, count(list));
        idle();
        list.getChildAt(0).findViewById(R.id.tvGoStore).performClick();
        Intent store = next(a, BrandProductInfosActivity.class);
        assertEquals(2, store.getIntExtra("brandId", 0));
        assertEquals(COMPANY1, store.getStringExtra("brandName"));
    }

    @Test
    public void sideBarReportsTheLetterUnderTheFingerAndTheTouchMode() {
        // Hosts the bar in a bare Activity; laid out 260 px high with equal spacing, each of the
        // 26 letters gets 10 px.
        SideBarView bar = new SideBarView(Robolectric.buildActivity(Activity.class).setup().get());
        List<String> letters = new ArrayList<>();
        for (char c = 'A'; c <= 'Z'; c++) {
            letters.add(String.valueOf(c));
        }
        bar.setContentDataList(letters);
        bar.setEqualItemSpace(true);
        bar.layout(0, 0, 30, 260);
        List<String> seen = new ArrayList<>();
        // Each report joins index, letter and touch mode; the asserts below show mode 1 for down,
        // 2 for move and 3 for up.
        bar.setOnItemTouchListener((num, name, mode) -> seen.add(num + name + mode));
        touch(bar, MotionEvent.ACTION_DOWN, 5);
        // y 9 is still in slot 0, so the letter does not change and nothing is reported.
        touch(bar, MotionEvent.ACTION_MOVE, 9);     // still A: no report
        touch(bar, MotionEvent.ACTION_MOVE, 105);
        // y 400 lies past the 260 px bar, yet reports index 25, Z.
        touch(bar, MotionEvent.ACTION_MOVE, 400);   // below the bar: the last letter
        touch(bar, MotionEvent.ACTION_UP, 400);
        assertEquals(List.of("0A1", "10K2", "25Z2", "25Z3"), seen);

        bar.setEqualItemSpace(false);               // letters stacked from the top, one text line each
        seen.clear();
        // Unequal spacing stacks one text line per letter: 14 sp × scaledDensity × 1.5. Touching
        // at 2.5 lines falls on index 2, C, reported with mode 1.
        float line = bar.getResources().getDisplayMetrics().scaledDensity * 14 * 1.5f;
        touch(bar, MotionEvent.ACTION_DOWN, line * 2.5f);
        assertEquals(List.of("2C1"), seen);
    }

    @Test
    public void companyInfoShowsItsFirstFiveBrandsThatOpenTheirProducts() {
        CompanyInfoActivity a = launch(CompanyInfoActivity.class,
                new Intent().putExtra("companyId", 1).putExtra("companyName", COMPANY1));
        ImageView photo = a.findViewById(R.id.ivCompanyPhoto);
        // Waits until the fifth brand slot shows and the company photo has loaded.
        waitFor(() -> a.findViewById(R.id.tvBrandName5).getVisibility() == View.VISIBLE && photo.getDrawable() != null);
        assertEquals(COMPANY1, ((TextView) a.findViewById(R.id.tvAllTitle)).getText().toString());
        assertEquals("专注女性健康与智能理疗设备的研发、生产与服务。", ((TextView) a.findViewById(R.id.tvCompanyDesc)).getText().toString());
        assertEquals("清风", ((TextView) a.findViewById(R.id.tvBrandName5)).getText().toString());
        // The third brand slot opens brand 5, "康宁".
        a.findViewById(R.id.tvBrandName3).performClick();
        Intent brand = next(a, BrandProductInfosActivity.class);
        assertEquals(5, brand.getIntExtra("brandId", 0));
        assertEquals("康宁", brand.getStringExtra("brandName"));
    }
}
