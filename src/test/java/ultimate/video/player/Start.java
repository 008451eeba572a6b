/*
 * Launches the home activity under Robolectric and prints the video and folder counts and the
 * texts visible on the home screen. Videos can first be copied from a folder named by the videos
 * system property. Without that property the lists come up empty; a path that is not a directory
 * stops the run before anything launches.
 */
package ultimate.video.player;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import ultimate.video.player.Activities.Fragment_Loader_Activity;

/**
 * Starts the app as Android would, on a folder of the user's videos:
 * mvn test -Dtest=Start -Dvideos=/some/folder
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        String folder = System.getProperty("videos");
        if (folder == null || folder.isEmpty()) {
            System.out.println("No folder given (-Dvideos=/some/folder): the lists are empty.");
        } else if (!new File(folder).isDirectory()) {
            System.out.println("No such folder: " + folder);
            // Returns before Host.setUp, so nothing is launched.
            return;
        } else {
            Host.copyVideos(new File(folder).toPath());
        }
        Host.setUp();
        Activity activity = Host.launch();
        System.out.println("Videos: " + Fragment_Loader_Activity.videos.size() + ", folders: "
                + Fragment_Loader_Activity.entries.size());
        System.out.println("Home screen: " + Host.visibleTexts(activity.getWindow().getDecorView()));
    }
}
