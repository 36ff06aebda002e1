/*
 * Tests CameraFilterManagerImpl against a fake device. The device is made of two parts. One is a
 * content provider registered under the PACKAGE_FILTER_PROVIDER authority that returns fixed
 * filter rows. The other is an internal filter XML file, written at a fixed system path before
 * each test and removed after it. The tests check listing with duplicates dropped, selection by
 * package and by type, the range checks of a created filter's parameter, inequality of filter
 * infos from different packages, and that a filter keeps working after its manager is finalized.
 */
package com.samsung.android.sdk.camera.impl.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.gallarel.cleardoc.ServerCase;
import com.samsung.android.sdk.camera.filter.SCameraFilter;
import com.samsung.android.sdk.camera.filter.SCameraFilterInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class CameraFilterManagerImplTest extends ServerCase {
    private static final String P = CameraFilterManagerImpl.PACKAGE_FILTER_PROVIDER;
    private static final String OTHER = "com.example.filters";
    /** The device's internal filter file, read from this fixed path. */
    private static final Path FILE = Paths.get("/system/cameradata/preloadfilters/internal_filter.xml");
    /**
     * The highest directory that setup created, so that teardown removes only what this test made.
     */
    private Path made;

    /** The device's filter provider. */
    public static class FilterProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Each row gives four values that fill the caller's projection columns by position,
            // whatever the column names are.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {"Brightness", P + "/brightness", "SINGLE", P});
            cursor.addRow(new Object[] {"Warm", OTHER + "/warm", "SINGLE", OTHER});
            // A repeated row, so the listing must drop duplicates.
            cursor.addRow(new Object[] {"Warm", OTHER + "/warm", "SINGLE", OTHER});
            cursor.addRow(new Object[] {"Beauty", P + "/beauty", "SINGLE", P});
            cursor.addRow(new Object[] {"Unnamed filter", P + "/unnamed", "SINGLE", P});
            cursor.addRow(new Object[] {"Mono", OTHER + "/mono", "MULTI", OTHER});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void device() throws Exception {
        Robolectric.setupContentProvider(FilterProvider.class, P);
        // Fails instead of overwriting an internal filter file that really exists on this machine.
        assertFalse("this machine has an internal filter file of its own", Files.exists(FILE));
        // Walks up to the highest missing ancestor. For example, if only "/" exists, made ends as
        // "/system".
        made = FILE.getParent();
        while (!Files.exists(made.getParent())) {
            made = made.getParent();
        }
        Files.createDirectories(FILE.getParent());
        // Five entries; the first two share identifier 410, so the listing must keep only one of
        // them.
        Files.write(FILE, ("<internal_filter>"
                + filter("Vintage", "SINGLE", "410") + filter("Vintage again", "SINGLE", "410")
                + filter("Original", "SINGLE", "400") + filter("Beauty", "SINGLE", "420")
                + filter("Multi", "MULTI", "430") + "</internal_filter>").getBytes(StandardCharsets.UTF_8));
    }

    private static String filter(String name, String type, String identifier) {
        return "<filter><package>" + P + "</package><name>" + name + "</name><type>" + type
                + "</type><identifier>" + identifier + "</identifier></filter>\n";
    }

    @After
    public void removeFile() throws Exception {
        Files.deleteIfExists(FILE);
        if (Files.exists(made)) {
            try (Stream<Path> paths = Files.walk(made)) {
                // Reverse order deletes children before their parents, so every directory is empty
                // when it is deleted.
                for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(path);
                }
            }
        }
    }

    private static List<String> names(List<SCameraFilterInfo> infos) {
        List<String> names = new ArrayList<>();
        for (SCameraFilterInfo info : infos) {
            names.add(info.getName());
        }
        return names;
    }

    @Test
    public void listsProviderAndInternalFiltersWithoutDuplicates() {
        CameraFilterManagerImpl manager = new CameraFilterManagerImpl(RuntimeEnvironment.getApplication());
        // Expects a No Effect entry that no row names, a single Warm, only the first of the 410
        // entries, and none of Beauty, Unnamed filter or Multi.
        assertEquals(Arrays.asList("No Effect", "Vintage", "Brightness", "Warm", "Mono"), names(manager.getAvailableFilters()));
        assertEquals(Arrays.asList("No Effect", "Vintage", "Brightness"), names(manager.getAvailableFilters(P)));
        // By these assertions, type 0 selects the MULTI rows and type 1 the SINGLE rows.
        assertEquals(Collections.singletonList("Mono"), names(manager.getAvailableFilters(0)));
        assertEquals(Collections.singletonList("Warm"), names(manager.getAvailableFilters(OTHER, 1)));
    }

    @Test
    public void filterKeepsParametersWithinRanges() {
        SCameraFilter filter = new CameraFilterManagerImpl(RuntimeEnvironment.getApplication()).createFilter(P, "Brightness");
        assertEquals("Brightness", filter.getInfo().getName());
        assertEquals(Collections.singletonList("intensity"), filter.getAvailableParameters());
        assertEquals(0, filter.getParameter("intensity"));

        // Both ends of -100..100 are accepted.
        filter.setParameter("intensity", -100);
        filter.setParameter("intensity", 100);
        assertThrows(IllegalArgumentException.class, () -> filter.setParameter("intensity", 101));
        assertThrows(IllegalArgumentException.class, () -> filter.setParameter("intensity", -101));
        // A float is refused even inside the range.
        assertThrows(IllegalArgumentException.class, () -> filter.setParameter("intensity", 50f));
        assertThrows(IllegalArgumentException.class, () -> filter.setParameter("contrast", 0));
        assertThrows(IllegalArgumentException.class, () -> filter.getParameter("contrast"));
        // The rejected calls leave the last accepted value in place.
        assertEquals(100, filter.getParameter("intensity"));
        assertEquals("intensity=100", filter.getParameters());
    }

    @Test
    public void stickersOfTwoPackagesWithOneResourceIdAreTwoFilters() {
        // The two infos share the numbers 2 and 7 but differ in package and name, and they must
        // not be equal.
        assertNotEquals(new CameraFilterManagerImpl.FilterInfoImpl(null, "com.a.preload", "Cat", 2, 7, "scene", true, "TypeD"),
                new CameraFilterManagerImpl.FilterInfoImpl(null, "com.b.preload", "Dog", 2, 7, "scene", true, "TypeD"));
    }

    @Test
    public void filterKeepsItsContextAfterTheManagerIsDropped() {
        SCameraFilter filter = new CameraFilterManagerImpl(RuntimeEnvironment.getApplication()).createFilter(P, "Brightness");
        // Repeated collection and finalization give the dropped manager a chance to be finalized
        // before the filter's context is checked.
        for (int i = 0; i < 3; i++) {
            System.gc();
            System.runFinalization();
        }
        CameraFilterContext context = ReflectionHelpers.getField(filter, "mFilterContext");
        context.deinitialize(); // throws when the manager's finalize has deinitialized it under the filter
    }
}
