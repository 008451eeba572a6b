/*
 * Binds a folder list to a RecyclerView, where each null element in the list is shown as a native
 * ad row instead of a folder. The list is held by reference, so removeItem also changes the
 * caller's list. Selection is kept as a set of adapter positions. Toggling a position redraws that
 * row, and binding reads the set to pick the highlighted or plain background. Ad rows start
 * loading their ad when their holder is created, not when they are bound.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.ArrayList;
import java.util.List;

import app.media.MediaEntry;
import ultimate.video.player.R;

public class FolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    //region Fields
    private Context context;
    /**
     * Shared with the caller, who reads the same indices as adapter positions; null elements mark
     * ad slots.
     */
    public List<MediaEntry> folders;
    /**
     * Keys are adapter positions of selected rows. Only true values are ever stored, so size()
     * equals the number of selected rows.
     */
    private SparseBooleanArray selectedPositions = new SparseBooleanArray();
    private final int VIEW_TYPE_FOLDER = 0;
    private final int VIEW_TYPE_AD = 1;
    //endregion Fields

    //region Constructors
    public FolderAdapter(Context context, List<MediaEntry> folders) {
        this.context = context;
        this.folders = folders;
    }
    //endregion Constructors

    //region Delete & SelectionMode Interface
    public void removeItem(int position){
        // Later elements shift down one index, while the selection keys are left as they are.
        folders.remove(position);
        notifyItemRemoved(position);
    }

    public void toggleSelection(int position) {
        // A selected position is deleted rather than set to false, which keeps getSelectedCount
        // equal to the number of selected rows.
        if(selectedPositions.get(position, false)){
            selectedPositions.delete(position);
        }else {
            selectedPositions.put(position, true);
        }
        // Rebinding the row makes onBindViewHolder apply the new highlight state.
        notifyItemChanged(position);
    }

    public void clearSelection() {
        selectedPositions.clear();
        // Every row is rebound because any of them may have been highlighted.
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selectedPositions.size();
    }

    public List<Integer> getSelectedPositions() {
        // SparseBooleanArray keeps its keys sorted, so the positions come back ascending; rows 5,
        // 1 and 3 selected give [1, 3, 5].
        List<Integer> items = new ArrayList<>(selectedPositions.size());
        for (int i = 0; i < selectedPositions.size(); i++) {
            items.add(selectedPositions.keyAt(i));
        }
        return items;
    }

    //endregion Delete & SelectionMode Interface

    //region Populate
    @Override
    public int getItemCount() {
        return folders.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry stands for an ad slot, so the list's contents alone decide where ads
        // appear.
        if (folders.get(position) == null) {
            return VIEW_TYPE_AD;
        }
        return VIEW_TYPE_FOLDER;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if(viewHolder instanceof FolderViewHolder){
            final FolderViewHolder vh = (FolderViewHolder) viewHolder;
            MediaEntry entry = folders.get(position);
            vh.nameView.setText(entry.getName());
            // The label string is joined directly to the count from getHitCount(), with no
            // separator added here.
            vh.totalView.setText(context.getString(R.string.total) + entry.getHitCount());

            //for selection Mode
            if (selectedPositions.get(position, false)) {
                // Both branches set the background, so a recycled holder never keeps the highlight
                // of the row it showed before.
                vh.highlight();
            } else {
                vh.unhighlight();
            }
        } else if(viewHolder instanceof NativeAdViewHolder){

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Ad slots get the native ad template layout; any other view type gets a folder row.
        if (viewType == VIEW_TYPE_AD) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.native_ads_template, parent, false);
            return new NativeAdViewHolder(view);
        }
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.folder_item, parent, false);
        return new FolderViewHolder(view);
    }
    //endregion Populate

    //region View Holders
    public class FolderViewHolder extends RecyclerView.ViewHolder{
        //region Views
        RelativeLayout container;
        TextView nameView, totalView;
        //endregion Views

        //region Actual Constructor
        FolderViewHolder(View itemView) {
            super(itemView);
            // container is the view whose background shows the selection state.
            container = (RelativeLayout) itemView.findViewById(R.id.folder_item_layout);
            nameView = (TextView) itemView.findViewById(R.id.tv_folder_name);
            totalView = (TextView) itemView.findViewById(R.id.tv_total_videos);
        }
        //endregion Actual Constructor

        //region Selection Mode Highlighting
        public void highlight() {
            container.setBackgroundColor(context.getResources().getColor(R.color.grey_selected_color));
        }

        public void unhighlight() {
            container.setBackgroundColor(context.getResources().getColor(R.color.colorWhite));
        }
        //endregion Selection Mode Highlighting

    }

    public class NativeAdViewHolder extends RecyclerView.ViewHolder {

        TemplateView templateView;
        NativeAdView adView;

        NativeAdViewHolder(final View view) {
            super(view);

            templateView = view.findViewById(R.id.my_template);
            adView = view.findViewById(R.id.native_ad_view);

            // Each new ad holder starts its own request. onBindViewHolder does nothing for ad
            // rows, so a recycled ad holder keeps the ad it loaded when it was created.
            AdLoader adLoader = new AdLoader.Builder(context, context.getResources().getString(R.string.admob_native_advance))
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd nativeAd) {
                            // Runs when the ad arrives, which may be well after the row has been
                            // bound and shown.
                            populateAd(nativeAd);
                        }
                    }).build();
            AdRequest adRequest = new AdRequest.Builder().build();
            adLoader.loadAd(adRequest);
        }

        private void populateAd(NativeAd nativeAd) {
            // The template and ad views are made visible only once an ad exists.
            templateView.setVisibility(View.VISIBLE);
            adView.setVisibility(View.VISIBLE);
            ColorDrawable defaultBackground = new ColorDrawable(Color.WHITE);
            // Gives the template a white main background.
            NativeTemplateStyle styles = new NativeTemplateStyle.Builder().withMainBackgroundColor(defaultBackground).build();

            templateView.setStyles(styles);
            templateView.setNativeAd(nativeAd);
        }
    }
    //endregion View Holder
}
