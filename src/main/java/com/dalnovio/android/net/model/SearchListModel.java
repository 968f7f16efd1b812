/*
 * Binds the generic response base to a list of SearchModel entries.
 */
package com.dalnovio.android.net.model;

import com.dalnovio.android.net.MyResponseModel;

import java.util.List;

public class SearchListModel extends MyResponseModel<List<SearchModel>> {

}
