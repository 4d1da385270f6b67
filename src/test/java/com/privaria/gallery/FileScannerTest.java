package com.privaria.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The gallery grid: newest first, one header per day, photos and videos only; the same for the
 * camera's file list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // no app start needed
public class FileScannerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<FileInfo> result = new ArrayList<>();
    private final CountDownLatch done = new CountDownLatch(1);

    /** As GalleryView and the camera page use it: onResult groups, onResultList shows. */
    private final FileScanner scanner = new FileScanner() {
        @Override
        public void onResult(int status, String path, ArrayList<FileInfo> list) {
            generateHeaderId(list);
        }

        @Override
        public void onResultList(List<FileInfo> list) {
            result.addAll(list);
            done.countDown();
        }
    };

    private static String names(List<FileInfo> list) {
        StringBuilder sb = new StringBuilder();
        for (FileInfo f : list) {
            sb.append(f.name).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void localFilesNewestFirstOneHeaderPerDay() throws Exception {
        folder.newFile("P2017_05_01_10_20_30-1.jpg");
        folder.newFile("P2017_04_30_23_59_59-3.jpg");
        folder.newFile("V2017_05_01_08_00_00-2.mp4");
        folder.newFile("V2017_05_01_09_00_00-4.mp4.tmp");
        folder.newFile("notes.txt");
        File unnamed = folder.newFile("clip.mp4");
        assertTrue(unnamed.setLastModified(FileScanner.name2Date("P2018_01_02_03_04_05")));

        scanner.startScanner(folder.getRoot().getPath(), false);
        assertTrue(done.await(20, TimeUnit.SECONDS));

        assertEquals("clip.mp4 P2017_05_01_10_20_30-1.jpg V2017_05_01_08_00_00-2.mp4 P2017_04_30_23_59_59-3.jpg",
                names(result));
        assertEquals(2, result.get(0).fileType);
        assertEquals(1, result.get(1).fileType);
        assertNotEquals(result.get(0).getHeaderId(), result.get(1).getHeaderId());
        assertEquals(result.get(1).getHeaderId(), result.get(2).getHeaderId());
        assertNotEquals(result.get(2).getHeaderId(), result.get(3).getHeaderId());
    }

    @Test
    public void cameraListNewestFirstOneHeaderPerDay() throws Exception {
        JSONArray list = new JSONArray("["
                + "{\"url\":\"http://127.0.0.2:8721/DCIM/P2017_04_30_23_59_59.jpg\",\"filesize\":2048},"
                + "{\"filename\":\"V2017_05_01_08_00_00.mp4\",\"url\":\"http://127.0.0.2:8721/DCIM/V2017_05_01_08_00_00.mp4\","
                + "\"thumbnail\":\"http://127.0.0.2:8721/DCIM/V2017_05_01_08_00_00.jpg\",\"filesize\":\"4096\"},"
                + "{\"filename\":\"P2017_05_01_10_20_30.jpg\",\"url\":\"http://127.0.0.2:8721/DCIM/P2017_05_01_10_20_30.jpg\"}]");
        scanner.generateHeaderId(FileScanner.readJSONArray(list, false));

        assertEquals("P2017_05_01_10_20_30.jpg V2017_05_01_08_00_00.mp4 P2017_04_30_23_59_59.jpg", names(result));
        FileInfo video = result.get(1);
        assertEquals(2, video.fileType);
        assertEquals(4096, video.lsize);
        assertEquals("http://127.0.0.2:8721/DCIM/V2017_05_01_08_00_00.jpg", video.thumbnailUrl);
        assertEquals(2048, result.get(2).lsize);
        assertEquals(result.get(0).getHeaderId(), result.get(1).getHeaderId());
        assertNotEquals(result.get(1).getHeaderId(), result.get(2).getHeaderId());
    }
}
