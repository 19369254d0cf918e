/*
 * Tests exporting from the My activities menu and the ordering rules of ArrayTaskList. The export
 * helper registers a user and saves two activities. It then opens the list, picks a format in the
 * export dialog, and reads back the file whose URI is attached to the share chooser. The CSV and
 * PDF tests inspect those bytes: the PDF test checks the cross-reference table and the stream
 * lengths against byte offsets. The last test drives moveUp and moveDown at both ends of the list,
 * using proxy tasks.
 */
package org.solrefen.mycpd.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.solrefen.mycpd.AppFixture.waitFor;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import org.solrefen.mycpd.AppFixture;
import org.solrefen.mycpd.MainActivity;
import org.solrefen.mycpd.R;
import org.solrefen.mycpd.data.export.ArrayTaskList;
import org.solrefen.mycpd.data.export.ExportTask;
import org.solrefen.mycpd.myactivities.MyActivitiesFragment;
import org.solrefen.mycpd.navigation.NavDrawerAdapter;
import org.solrefen.mycpd.utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    /**
     * Exports two activities from My activities' menu in the format at this place of the dialog,
     * and returns the file handed on to the share chooser.
     */
    private static byte[] export(String email, int format) throws Exception {
        new AppFixture().register(email, "Secret1");
        String cafe = AppFixture.activity("Café visit");
        String team = AppFixture.activity("Team meeting");
        // The uploads settle first: the store reads each activity back when its file changes.
        waitFor("the sync", () -> !AppFixture.cpd().isSyncing());
        AppFixture.reloaded(cafe, "Café visit");
        AppFixture.reloaded(team, "Team meeting");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNavigationItemSelected(NavDrawerAdapter.NavItem.MyActivities);
        // The list fragment sits in the child fragment manager of the fragment tagged myCPD, which
        // may not exist yet, so the outer lookup is null-checked before the cast. The wait ends
        // only when the list shows both saved activities.
        waitFor("My activities", () -> {
            MyActivitiesFragment list = main.getSupportFragmentManager().findFragmentByTag("myCPD") == null ? null
                    : (MyActivitiesFragment) main.getSupportFragmentManager().findFragmentByTag("myCPD").getChildFragmentManager().findFragmentByTag("master_fragment");
            return list != null && list.getView() != null && ((ListView) list.getListView()).getCount() == 2;
        });
        // The write permission is granted before the export starts, because the file is written to
        // the export directory.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(main).clickMenuItem(R.id.action_export);
        waitFor("the export dialog", () -> main.getSupportFragmentManager().findFragmentByTag("ExportOptionsDialog") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ExportOptionsDialog")).getDialog();
        // format is the index of the item clicked in the dialog's list: 0 gives CSV and 1 gives
        // PDF in the tests below.
        shadowOf(dialog).clickOnItem(format);
        waitFor("the share", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The started activity is the chooser. The share intent it wraps is under EXTRA_INTENT,
        // and that intent's EXTRA_STREAM URI names the file. Its last path segment is then
        // resolved in the export directory.
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        return Files.readAllBytes(new File(AppUtils.getExportDirectory(), uri.getLastPathSegment()).toPath());
    }

    @Test
    public void aCsvExportHoldsEveryActivity() throws Exception {
        String csv = new String(export("csv@example.org", 0), StandardCharsets.UTF_8);
        assertTrue(csv, csv.contains("Café visit"));
        assertTrue(csv, csv.contains("Team meeting"));
        // The formats not chosen leave no file behind.
        String[] files = AppUtils.getExportDirectory().list();
        // Exactly one file, ending in .csv, must remain after a CSV export.
        assertEquals(1, files.length);
        assertTrue(files[0], files[0].endsWith(".csv"));
    }

    @Test
    public void aPdfExportHasAnXrefThatPointsAtItsObjectsAndPagesThatHoldTheTexts() throws Exception {
        byte[] pdf = export("pdf@example.org", 1);
        // windows-1252 is a single-byte charset, so each byte becomes exactly one char and string
        // indexes equal the byte offsets written in the xref table.
        String text = new String(pdf, Charset.forName("windows-1252"));
        Matcher start = Pattern.compile("startxref\n(\\d+)\n%%EOF").matcher(text);
        assertTrue(start.find());
        int xref = Integer.parseInt(start.group(1));
        // The number after startxref must point at the xref keyword itself, not just somewhere
        // near it.
        assertTrue(text.startsWith("xref\n0 ", xref));
        Matcher entries = Pattern.compile("xref\n0 (\\d+)\n0000000000 65535 f \n((?:\\d{10} 00000 n \n)*)trailer").matcher(text);
        assertTrue(entries.find(xref));
        String[] offsets = entries.group(2).split("\n");
        // The xref count includes object 0, the free entry, so 7 in-use offsets would need a
        // header count of 8.
        assertEquals(Integer.parseInt(entries.group(1)), offsets.length + 1);
        for (int id = 1; id <= offsets.length; id++) {
            // The first ten digits of each entry give the byte where object id must begin with "id
            // 0 obj". The index is id - 1 because the free entry for object 0 was matched
            // separately by the pattern.
            assertTrue("object " + id, text.startsWith(id + " 0 obj", Integer.parseInt(offsets[id - 1].substring(0, 10))));
        }
        // Each stream is as long as its /Length says, before an optional end of line.
        Matcher stream = Pattern.compile("/Length (\\d+)\n>>\nstream\n").matcher(text);
        while (stream.find()) {
            // end is the first byte after the stream data: the offset just past "stream\n" plus
            // the declared length. A match ending at 1000 with /Length 250 needs endstream at
            // 1250, or at 1251 after a newline.
            int end = stream.end() + Integer.parseInt(stream.group(1));
            assertTrue(text.startsWith("endstream", end) || text.startsWith("\nendstream", end));
        }
        // The accented title is found only if its bytes decode under windows-1252 to the same
        // text.
        assertTrue(text.contains("Café visit"));
        assertTrue(text.contains("Team meeting"));
    }

    private static ExportTask task() {
        // The proxy answers equals by identity and returns null for every other method. A method
        // with a primitive return type, such as hashCode, would throw NullPointerException on that
        // null, so these tasks fit only code that calls equals or methods that return objects.
        return (ExportTask) Proxy.newProxyInstance(ExportTask.class.getClassLoader(), new Class<?>[]{ExportTask.class},
                (proxy, method, args) -> method.getName().equals("equals") ? proxy == args[0] : null);
    }

    @Test
    public void theFirstSectionMovedUpAndTheLastMovedDownStayInTheList() {
        ArrayTaskList sections = new ArrayTaskList();
        ExportTask first = task();
        ExportTask last = task();
        sections.add(first);
        sections.add(last);
        // first is already at the top and last is already at the bottom, so neither move may drop
        // or duplicate an entry and the size stays 2. The following moveDown of first swaps the
        // pair, giving last then first.
        sections.moveUp(first);
        sections.moveDown(last);
        assertEquals(2, sections.size());
        sections.moveDown(first);
        assertSame(last, sections.get(0));
        assertSame(first, sections.get(1));
    }
}
