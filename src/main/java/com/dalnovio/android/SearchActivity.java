/*
 * Shows a two-column grid of search_grid_item cells in a RecyclerView, spaced by an inline item
 * decoration. The adapter reports a fixed count of 13 and inflates each cell into a MyViewHolder,
 * which looks up the cover image and two title views once per holder. The decoration's own
 * spanCount of 2 has to match the GridLayoutManager's column count for its column math to hold.
 */
package com.dalnovio.android;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class SearchActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        final LayoutInflater layoutInflater = getLayoutInflater();
        RecyclerView productGrid = (RecyclerView) findViewById(R.id.productGridView);
        productGrid.addItemDecoration(new RecyclerView.ItemDecoration() {

            // The column is taken as position modulo spanCount, so this must equal the layout
            // manager's 2 columns; spacing is in pixels, as Rect offsets are.
            int spanCount = 2;
            boolean includeEdge = false;
            int spacing = 10;

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                super.onDraw(c, parent, state);
            }

            @Override
            public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
                super.onDrawOver(c, parent, state);
            }

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);

                int position = parent.getChildAdapterPosition(view); // item position
                // With 2 columns, positions 0, 2, 4 fall in column 0 and 1, 3, 5 in column 1.
                int column = position % spanCount; // item column

                if (includeEdge) {
                    // With edges included, spacing 10 and 2 columns: column 0 gets left 10 and
                    // right 5, column 1 left 5 and right 10, so outer margins match the 10 gap
                    // between columns; the first row also gets a top of 10 and every cell a bottom
                    // of 10.
                    outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                    outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                    if (position < spanCount) { // top edge
                        outRect.top = spacing;
                    }
                    outRect.bottom = spacing; // item bottom
                } else {
                    // Without edges: column 0 gets left 0 and right 10 - 10/2 = 5, column 1 gets
                    // left 10/2 = 5 and right 10 - 20/2 = 0, so the two 5s make a 10 gap in the
                    // middle and the outer sides stay flush; only rows after the first get a top
                    // of 10. Integer division splits the gap unevenly when spacing is not a
                    // multiple of spanCount, as 9 gives 5 and 4.
                    outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                    outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                    if (position >= spanCount) {
                        outRect.top = spacing; // item top
                    }
                }
            }
        });
        productGrid.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        productGrid.setAdapter(new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = layoutInflater.inflate(R.layout.search_grid_item, parent, false);
                return new MyViewHolder(view);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            }

            @Override
            public int getItemCount() {
                return 13;
            }
        });
    }


    /**
     * Holds the three child views found once when the holder is created, so binding need not
     * search the item layout again.
     */
    static class MyViewHolder extends RecyclerView.ViewHolder {

        public ImageView conver;
        public TextView mainTitle;
        public TextView subTitle;

        public MyViewHolder(View view) {
            super(view);
            conver = (ImageView) view.findViewById(R.id.ivProductConver);
            mainTitle = (TextView) view.findViewById(R.id.tvMainTitle);
            subTitle = (TextView) view.findViewById(R.id.tvSubTitle);
        }
    }
}
