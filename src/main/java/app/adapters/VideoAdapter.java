/*
 * Shows a list of videos in a RecyclerView with a native ad row inserted at every adInterval-th
 * position. The ad rows are not stored in the list; they are computed from positions on the fly.
 * getItemCount and getItemViewType decide where ad rows fall, and adjustPosition turns a video
 * row's adapter position back into its index in videos for binding and selection. Selection keys
 * are video indices, while row redraws use adapter positions. Each bound video row starts a
 * background task that resolves the file path and then loads the thumbnail with Glide. A rebind
 * cancels the holder's previous task first.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.media.VideoItem;
import ultimate.video.player.R;
import ultimate.video.player.Utils.MediaUtils;

public class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    public Context context;
    /**
     * Adapter positions per ad cycle, where 0 turns ads off. With the default of 6, positions 6,
     * 12, 18 and so on are ad rows.
     */
    public int adInterval = 6;
    private List<VideoItem> videos;
    /**
     * Keys are indices into videos, not adapter positions.
     */
    private SparseBooleanArray selectedPositions = new SparseBooleanArray();
    public final int VIEW_TYPE_VIDEO = 0;
    public final int VIEW_TYPE_AD = 1;

    public VideoAdapter(Context context, List<VideoItem> videos) {
        this.context = context;
        this.videos = videos;
    }

    //region Multiple Selection + Ads-handling stuff
    private int adjustPosition(int position) {
        // With ads off, adapter positions are the video indices themselves.
        if (adInterval == 0) {
            return position;
        }
        // Subtracts the number of ad rows at or before position. With an interval of 6, position 7
        // gives 7 - 1 = 6 and position 13 gives 13 - 2 = 11. An ad position maps to the video just
        // before it, so 6 gives 5.
        return position - (position / adInterval);
    }

    /**
     * Takes an index into videos, as the selection keys are.
     */
    public void removeItem(int position) {
        videos.remove(position);
        // Uses a full refresh rather than notifyItemRemoved, because one removal shifts which
        // video every later row shows and where the ad rows fall.
        notifyDataSetChanged();
    }

    public void toggleSelection(int position) {
        // position is an adapter position, but the key stored is its video index; position 8 with
        // an interval of 6 stores key 7.
        if (selectedPositions.get(adjustPosition(position), false)) {
            selectedPositions.delete(adjustPosition(position));
        } else {
            selectedPositions.put(adjustPosition(position), true);
        }
        // The redraw uses the adapter position, not the video index.
        notifyItemChanged(position);
    }

    public void clearSelection() {
        selectedPositions.clear();
        // Every row is rebound so that all highlights are dropped.
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selectedPositions.size();
    }

    public List<Integer> getSelectedPositions() {
        // Keys come back in ascending order, as video indices.
        List<Integer> items = new ArrayList<>(selectedPositions.size());
        for (int i = 0; i < selectedPositions.size(); i++) {
            items.add(selectedPositions.keyAt(i));
        }
        return items;
    }
    //endregion Multiple Selection + Ads-handling stuff

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Ad positions get the native ad template; all other positions get a video row.
        if (viewType == VIEW_TYPE_AD) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.native_ads_template, parent, false);
            return new NativeAdViewHolder(view);
        }
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.video_item, parent, false);
        return new VideoViewHolder(view);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof VideoViewHolder) {
            VideoViewHolder vh = (VideoViewHolder) holder;
            // Maps the row to its video; position 13 with an interval of 6 binds videos.get(11).
            VideoItem video = videos.get(adjustPosition(position));

            vh.titleView.setText(video.getTitle());
            vh.durationView.setText(video.getDuration());
            vh.resolutionView.setText(video.getResolution());

            // The request carries the Uri and the target view into the background task.
            Uri uri = MediaUtils.getFileUri(context, new File(video.getPath()));
            VideoThumbRequest request = new VideoThumbRequest();
            request.uri = uri;
            request.thumbnailView = vh.thumbnailView;

            // An AsyncTask can be executed only once, so each bind needs a new task. On a recycled
            // holder the old task is cancelled first. A cancelled AsyncTask skips onPostExecute,
            // so it cannot put an older video's thumbnail into this view.
            if (vh.thumbnailTask == null) {
                vh.thumbnailTask = new ThumbnailLoadTask();
            } else {
                vh.thumbnailTask.cancel(true);
                vh.thumbnailTask = new ThumbnailLoadTask();
            }
            vh.thumbnailTask.execute(request);

            //for selection Mode
            if (selectedPositions.get(adjustPosition(position), false)) {
                // Both branches set the background, so a recycled row drops any highlight left
                // from its previous video.
                vh.highlight();
            } else {
                vh.unhighlight();
            }
        } else if (holder instanceof NativeAdViewHolder) {
        }
    }

    @Override
    public int getItemCount() {
        // Ads are counted only when there are more videos than the interval. The ad at position
        // k * adInterval follows k * (adInterval - 1) + 1 videos and counts only when a video comes
        // after it. With 13 videos and an interval of 6 there are 2 ads and 15 rows, with 17 videos
        // 3 ads and 20 rows. With exactly 6 videos there is no ad.
        int adsCount = 0;
        if (videos.size() > 0) {
            if (adInterval > 0) {
                if (videos.size() > adInterval) {
                    // Each ad after the first needs adInterval - 1 more videos. For example, 12
                    // videos with an interval of 6 give (12 - 2) / 5 = 2 ads. The second ad sits
                    // at position 12 and the twelfth video at 13, which maps to index 11.
                    adsCount = (videos.size() - 2) / (adInterval - 1);
                }
            }
        }
        return videos.size() + adsCount;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is never an ad, so the list always starts with a video. An interval of zero
        // means no ad rows.
        if (position > 0 && adInterval > 0 && (position % adInterval == 0)) { //CHECK IF ADS NEEDS TO BE SHOWN OR NOT.
            // The ad rows match adjustPosition, which subtracts one for each multiple of
            // adInterval passed.
            return VIEW_TYPE_AD;
        } else {
            return VIEW_TYPE_VIDEO;
        }
    }

    public class VideoViewHolder extends RecyclerView.ViewHolder {
        /**
         * The task loading this row's thumbnail, kept so that a rebind can cancel it.
         */
        ThumbnailLoadTask thumbnailTask;

        //region Views
        TextView titleView, durationView, resolutionView;
        ImageView thumbnailView;
        RelativeLayout container;
        //endregion Views

        public VideoViewHolder(View itemView) {
            super(itemView);

            // container is the view whose background shows the selection state.
            container = (RelativeLayout) itemView.findViewById(R.id.video_item_layout);
            titleView = itemView.findViewById(R.id.tv_title);
            durationView = itemView.findViewById(R.id.tv_duration);
            resolutionView = itemView.findViewById(R.id.tv_resolution);

            thumbnailView = itemView.findViewById(R.id.iv_video_thumb);
            // setClipToOutline exists only from API 21, so older devices show the thumbnail
            // unclipped.
            if (Build.VERSION.SDK_INT >= 21) {
                thumbnailView.setClipToOutline(true);
            }
        }

        //region Selection Mode Highlighting
        public void highlight() {
            container.setBackgroundColor(context.getResources().getColor(R.color.grey_selected_color));
        }

        public void unhighlight() {
            container.setBackgroundColor(context.getResources().getColor(R.color.colorWhite));
        }
        //endregion Selection Mode Highlighting
    }

    // My ViewHolder
    public class NativeAdViewHolder extends RecyclerView.ViewHolder {

        TemplateView templateView;
        NativeAdView adView;

        NativeAdViewHolder(final View view) {
            super(view);

            templateView = view.findViewById(R.id.my_template);
            adView = view.findViewById(R.id.native_ad_view);

            // Each new ad holder requests its own ad at creation. Binding does nothing for ad
            // rows, so a recycled holder keeps its earlier ad.
            AdLoader adLoader = new AdLoader.Builder(context, context.getResources().getString(R.string.admob_native_advance))
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd nativeAd) {
                            // Runs when the ad arrives, possibly long after the row is on screen.
                            populateAd(nativeAd);
                        }
                    }).build();
            AdRequest adRequest = new AdRequest.Builder().build();
            adLoader.loadAd(adRequest);
        }

        private void populateAd(NativeAd nativeAd) {
            // The views are made visible only once an ad exists.
            templateView.setVisibility(View.VISIBLE);
            adView.setVisibility(View.VISIBLE);
            ColorDrawable defaultBackground = new ColorDrawable(Color.WHITE);
            NativeTemplateStyle styles = new NativeTemplateStyle.Builder().withMainBackgroundColor(defaultBackground).build();

            templateView.setStyles(styles);
            templateView.setNativeAd(nativeAd);
        }
    }

    //region Thumbnail Loader

    /**
     * AsyncTask to load thumbnails of videos
     */
    public class ThumbnailLoadTask extends AsyncTask<VideoThumbRequest, Void, VideoThumbRequest> {
        @Override
        public final VideoThumbRequest doInBackground(VideoThumbRequest... requests) {
            // Only the first request is read; onBindViewHolder always executes the task with
            // exactly one.
            VideoThumbRequest request = requests[0];
            // The path lookup runs off the main thread, and its result is stored on the same
            // request passed on to onPostExecute.
            request.path = MediaUtils.getPath(context, request.uri);
            return request;
        }

        @Override
        public void onPostExecute(VideoThumbRequest request) {
            Log.d("Actual_path", String.valueOf(request.uri));
            // Runs on the main thread. Glide loads from the Uri, not the resolved path, into the
            // view captured at bind time.
            Glide.with(context).load(request.uri)
                    .into(request.thumbnailView);
        }
    }
    //endregion Thumbnail Loader

    //region Custom Request Object
    public class VideoThumbRequest {
        /**
         * Set on the main thread before the task is executed.
         */
        public Uri uri;
        /**
         * Filled in by doInBackground.
         */
        public String path;
        /**
         * The row's image view at bind time; Glide loads into it after the background step.
         */
        public ImageView thumbnailView;
    }
    //endregion Custom Request Object
}
