/*
 * Robolectric tests of the shelf screen MainActivity against the local Shelf server. They cover
 * the book list and its per-day cache in maglist.sqlite, download, cancel and unzip of content,
 * opening built-in, bought and trial books, delete mode, moving storage to an added SD card, and
 * keeping unzipped entries inside the target folder. Helpers write purchases to purchased.sqlite
 * and content to the storage folder before the activity starts, because the shelf reads both when
 * it builds its cells. Downloads and list fetches finish on other threads, so tests wait with
 * Shelf.waitFor.
 */
package tw.com.renberio.scmagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A book bought, its row written as the program's restore writes it. */
    private static void purchase(String bid) {
        // The connection is closed here, so the row is written before the activity reads it.
        PurchasedDAO dao = new PurchasedDAO(app(), "purchased.sqlite");
        dao.open();
        dao.addPurchasedItem(bid, true, 1);
        dao.close();
    }

    /** A book's content as a finished download leaves it in the storage folder. */
    private static File putContent(String id) throws Exception {
        // Returns the book's folder, which tests then change file by file.
        return new File(ReadingFixtures.installContent(app(), id));
    }

    private static File marker(String id) {
        // The path is built from the current storage path, so after a storage change it points
        // into the new place.
        return new File(StorageHelper.getAppStoragePath(app()), id + "/" + id + "-01-01.xml");
    }

    private static MainActivity startOn2026() throws Exception {
        return Shelf.start(Shelf.DEVICE_ID, 2026);
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void startShowsServerBooksWithCovers() throws Exception {
        MainActivity a = startOn2026();

        // Newest issue first with the built-in trial book last, and every cell has a cover.
        assertEquals(Arrays.asList("Mar. 2026", "Feb. 2026", "Jan. 2026", "免費體驗本"), Shelf.titles(a));
        assertEquals(4, Shelf.coverCount(a));
        assertTrue(Shelf.yearBar(a).startsWith("2014 2015"));
    }

    @Test
    public void bookListIsCachedForTheDayAndLongPressOnLogoRefetchesIt() throws Exception {
        final MainActivity a = startOn2026();
        MagListDAO dao = new MagListDAO(app(), "maglist.sqlite");
        dao.open();
        MagListRecord cached = dao.getMagListRecord("SC2026");
        // The first load cached the 2026 list with today's date.
        assertEquals(GlobalHelper.getNowDate(), cached.obtainDate);

        // Today's cache is shown as it is: a list without March stays without it.
        String withoutMarch = cached.magList.replaceAll("<eBook><bid>SC202603</bid>.*?</eBook>", "");
        dao.updateMagList("SC2026", GlobalHelper.getNowDate(), withoutMarch, false);
        // Moving to 2025 and back reloads the year; since the cache is dated today, the altered
        // copy is shown and March stays missing.
        Shelf.selectYear(a, 2025);
        assertTrue(Shelf.waitFor(() -> Shelf.titles(a).contains("Jan. 2025") && Shelf.coverCount(a) == 4));
        Shelf.selectYear(a, 2026);
        Shelf.waitFor(() -> Shelf.titles(a).contains("Jan. 2026"));
        assertFalse(Shelf.titles(a).contains("Mar. 2026"));

        // A long press on the logo refetches even though today's cache exists.
        a.findViewById(R.id.btn_logo).performLongClick();
        assertTrue(Shelf.waitFor(() -> Shelf.titles(a).contains("Mar. 2026")));
        dao.close();
    }

    @Test
    public void cacheOfAnotherDayIsFetchedAgain() throws Exception {
        final MainActivity a = startOn2026();
        MagListDAO dao = new MagListDAO(app(), "maglist.sqlite");
        dao.open();
        String withoutMarch = dao.getMagListRecord("SC2026").magList
                .replaceAll("<eBook><bid>SC202603</bid>.*?</eBook>", "");
        // A date long past makes the cache stale, so selecting 2026 fetches again and stores
        // today's date.
        dao.updateMagList("SC2026", "20000101", withoutMarch, false);

        Shelf.selectYear(a, 2025);
        Shelf.waitFor(() -> Shelf.titles(a).contains("Jan. 2025"));
        Shelf.selectYear(a, 2026);

        assertTrue(Shelf.waitFor(() -> Shelf.titles(a).contains("Mar. 2026")));
        assertEquals(GlobalHelper.getNowDate(), dao.getMagListRecord("SC2026").obtainDate);
        dao.close();
    }

    @Test
    public void builtInBookInstallsFromAssetsAndOpens() throws Exception {
        MainActivity a = startOn2026();
        ViewGroup cell = Shelf.cell(a, "免費體驗本");

        Shelf.click(cell, R.id.btn_download);
        assertTrue(Shelf.waitFor(() -> marker("sc00000001").exists()
                && cell.findViewById(R.id.btn_download).getVisibility() != View.VISIBLE));
        // A built-in book is installed from the app's assets, so no zip is left behind.
        assertFalse(new File(StorageHelper.getAppStoragePath(a), "sc00000001.zip").exists());

        Shelf.click(cell, R.id.btn_book_cover);
        Intent intent = Shelf.nextStarted(a);
        assertEquals(ReadingCatalogActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("SC000000", intent.getStringExtra("BookID"));
        assertEquals("sc00000001", intent.getStringExtra("BookSkuID"));
        // The built-in book opens with the explanation counted as bought and not as a trial.
        assertTrue(intent.getBooleanExtra("IsExplainingPurchased", false));
        assertFalse(intent.getBooleanExtra("BookIsTrial", true));
    }

    @Test
    public void purchasedBookDownloadsWithProgressAndUnzips() throws Exception {
        purchase("SC202601");
        MainActivity a = startOn2026();
        ViewGroup cell = Shelf.cell(a, "Jan. 2026");
        View download = cell.findViewById(R.id.btn_download);
        assertEquals(View.VISIBLE, download.getVisibility());

        download.performClick();
        // Progress shows right after the tap; the download button turns INVISIBLE once the book is
        // in place.
        assertEquals(View.VISIBLE, cell.findViewById(R.id.progress_downloading).getVisibility());
        assertTrue(Shelf.waitFor(() -> download.getVisibility() == View.INVISIBLE));

        assertTrue(marker("sc20260101").exists());
        assertTrue(new File(marker("sc20260101").getParent(), "sc20260101-01-02.jpg").exists());
        // The zip is deleted after it is unzipped.
        assertFalse(new File(StorageHelper.getAppStoragePath(a), "sc20260101.zip").exists());
        assertEquals(View.INVISIBLE, cell.findViewById(R.id.progress_downloading).getVisibility());
    }

    @Test
    public void secondTapCancelsAndOneTapDownloadsAgainEvenAfterCancelAll() throws Exception {
        purchase("SC202601");
        final MainActivity a = startOn2026();
        ViewGroup cell = Shelf.cell(a, "Jan. 2026");
        View download = cell.findViewById(R.id.btn_download);

        View progress = cell.findViewById(R.id.progress_downloading);
        download.performClick();
        download.performClick();                       // a second tap cancels
        Shelf.waitFor(() -> progress.getVisibility() == View.INVISIBLE);
        assertFalse(marker("sc20260101").exists());
        // After the cancel, no file or folder whose name starts with the SKU is left in the
        // storage folder.
        assertEquals(0, new File(StorageHelper.getAppStoragePath(a)).list((d, n) -> n.startsWith("sc20260101")).length);
        assertEquals(View.VISIBLE, download.getVisibility());

        download.performClick();
        // Entering delete mode cancels every running download; the second click leaves the mode so
        // the next single tap starts the download again.
        a.findViewById(R.id.btn_delete).performClick();    // delete mode cancels every download
        a.findViewById(R.id.btn_delete).performClick();
        download.performClick();                       // one tap starts it again
        assertTrue(Shelf.waitFor(() -> marker("sc20260101").exists() && download.getVisibility() == View.INVISIBLE));
    }

    @Test
    public void secondTapAfterTheUnzipLeavesNoFilesOfTheBook() throws Exception {
        purchase("SC202601");
        MainActivity a = startOn2026();
        ViewGroup cell = Shelf.cell(a, "Jan. 2026");
        View download = cell.findViewById(R.id.btn_download);
        File zip = new File(StorageHelper.getAppStoragePath(a), "sc20260101.zip");

        download.performClick();
        // Up to 200 rounds of 50 ms, about 10 s, until the marker exists and the zip is gone, so
        // the cancel tap lands after the unzip.
        for (int i = 0; i < 200 && (!marker("sc20260101").exists() || zip.exists()); i++)
            Thread.sleep(50);                          // unzipped, the result not yet handed back
        download.performClick();
        Shelf.waitFor(() -> cell.findViewById(R.id.progress_downloading).getVisibility() == View.INVISIBLE);

        assertEquals(View.VISIBLE, download.getVisibility());
        // A cancel this late removes the whole book folder, not just the zip.
        assertFalse(marker("sc20260101").getParentFile().exists());
    }

    @Test
    public void contentMissingOnServerGivesTheAlert() throws Exception {
        // SC202503 is bought, but the server has no content for it.
        purchase("SC202503");
        final MainActivity a = Shelf.start(Shelf.DEVICE_ID, 2025);
        ViewGroup cell = Shelf.cell(a, "Mar. 2025");

        cell.findViewById(R.id.btn_download).performClick();
        assertTrue(Shelf.waitFor(() -> cell.findViewById(R.id.progress_downloading).getVisibility() == View.INVISIBLE));

        assertEquals(a.getString(R.string.msg_fail_to_download_content), shadowOf(latestDialog()).getMessage());
        // A failed download leaves no folder and keeps the download button.
        assertFalse(new File(StorageHelper.getAppStoragePath(a), "sc20250301").exists());
        assertEquals(View.VISIBLE, cell.findViewById(R.id.btn_download).getVisibility());
    }

    @Test
    public void downloadedBookOpensPdfOrReadingCatalogAndMissingOneAlerts() throws Exception {
        purchase("SC202601");
        purchase("SC202602");
        File folder = putContent("sc20260101");
        // Without the -01-71.xml file the cover opens the reading catalog; once an empty file of
        // that name exists, the PDF catalog opens.
        new File(folder, "sc20260101-01-71.xml").delete();
        MainActivity a = startOn2026();

        Shelf.click(Shelf.cell(a, "Jan. 2026"), R.id.btn_book_cover);
        Intent intent = Shelf.nextStarted(a);
        assertEquals(ReadingCatalogActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("SC202601", intent.getStringExtra("BookID"));
        assertEquals("sc20260101", intent.getStringExtra("BookSkuID"));
        assertEquals(Shelf.DEVICE_ID, intent.getStringExtra("DeviceID"));
        assertTrue(intent.getBooleanExtra("IsExplainingPurchased", false));
        assertFalse(intent.getBooleanExtra("BookIsTrial", true));

        new FileOutputStream(new File(folder, "sc20260101-01-71.xml")).close();
        Shelf.click(Shelf.cell(a, "Jan. 2026"), R.id.btn_book_cover);
        intent = Shelf.nextStarted(a);
        assertEquals(PdfCatalogActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("sc20260101", intent.getStringExtra("BookSkuID"));
        assertTrue(intent.getBooleanExtra("IsExplainingPurchased", false));

        // February is bought but has no content on disk, so its cover raises the alert and starts
        // nothing.
        Shelf.click(Shelf.cell(a, "Feb. 2026"), R.id.btn_book_cover);
        assertEquals(a.getString(R.string.msg_fail_to_open_purchased_content), shadowOf(latestDialog()).getMessage());
        assertEquals(null, Shelf.nextStarted(a));
    }

    @Test
    public void trialPanelShowsDescriptionDownloadsTrialThenOpensIt() throws Exception {
        final MainActivity a = startOn2026();
        ViewGroup cell = Shelf.cell(a, "Feb. 2026");

        Shelf.click(cell, R.id.btn_book_cover);
        AlertDialog panel = latestDialog();
        WebView web = panel.findViewById(R.id.webview_description);
        // The trial panel loads the description page for the book ID from the server and shows the
        // explanation purchase with its price.
        assertEquals("http://127.0.0.1:8765/description/SC202602.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("入門暨解說\nNT$150", ((Button) panel.findViewById(R.id.btn_purchase_reading_explaining)).getText());
        Button trial = panel.findViewById(R.id.btn_trial);
        assertEquals(a.getString(R.string.download_trial), trial.getText());

        trial.performClick();
        // The trial is stored under the SKU with the _50 suffix.
        assertTrue(Shelf.waitFor(() -> marker("sc20260201_50").exists()
                && cell.findViewById(R.id.progress_downloading).getVisibility() == View.INVISIBLE));

        Shelf.click(cell, R.id.btn_book_cover);
        trial = latestDialog().findViewById(R.id.btn_trial);
        // Once the trial is on disk, the same button switches from download to open.
        assertEquals(a.getString(R.string.open_trial), trial.getText());
        trial.performClick();
        Intent intent = Shelf.nextStarted(a);
        assertEquals(ReadingCatalogActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("SC202602", intent.getStringExtra("BookID"));
        assertEquals("sc20260201_50", intent.getStringExtra("BookSkuID"));
        assertTrue(intent.getBooleanExtra("BookIsTrial", false));
        assertFalse(intent.getBooleanExtra("IsExplainingPurchased", true));
    }

    @Test
    public void deleteModeRemovesDownloadedBookAfterConfirmation() throws Exception {
        purchase("SC202601");
        File folder = putContent("sc20260101");
        MainActivity a = startOn2026();
        ViewGroup cell = Shelf.cell(a, "Jan. 2026");
        assertEquals(View.INVISIBLE, cell.findViewById(R.id.btn_download).getVisibility());

        Shelf.click((ViewGroup) a.getWindow().getDecorView(), R.id.btn_delete);
        // The folder survives the tap until the confirmation dialog's OK is pressed.
        Shelf.click(cell, R.id.btn_delete_book);
        assertTrue(folder.exists());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shelf.waitFor(() -> true);

        assertFalse(folder.exists());
        assertEquals(View.VISIBLE, cell.findViewById(R.id.btn_download).getVisibility());
    }

    @Test
    @Config(shadows = ShadowSdCardContext.class)
    public void storageChangeLooksBooksUpInTheNewPlace() throws Exception {
        // The extra external directory is mounted so that the storage choice offers a second
        // place.
        ShadowSdCardContext.sdCard = ShadowEnvironment.addExternalDir("sdcard1");
        ShadowEnvironment.setExternalStorageState(ShadowSdCardContext.sdCard, Environment.MEDIA_MOUNTED);
        purchase("SC202601");
        putContent("sc20260101");
        MainActivity a = startOn2026();
        String devicePath = StorageHelper.getAppStoragePath(a);
        ViewGroup cell = Shelf.cell(a, "Jan. 2026");
        assertEquals(View.INVISIBLE, cell.findViewById(R.id.btn_download).getVisibility());

        ListView menu = a.findViewById(R.id.listview1);
        // The menu entry at position 8 starts the storage change: first a warning, then a
        // single-choice list.
        menu.performItemClick(null, 8, 0);
        Shelf.waitFor(() -> true);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // the warning
        Shelf.waitFor(() -> true);
        AlertDialog choice = latestDialog();
        // Choosing item 1 and pressing OK moves storage to index 1; the book, still on the device
        // folder, now shows as not downloaded.
        choice.getListView().performItemClick(null, 1, 1);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shelf.waitFor(() -> true);

        assertEquals(1, StorageHelper.getAppStorageIndex(a));
        assertFalse(devicePath.equals(StorageHelper.getAppStoragePath(a)));
        assertEquals(View.VISIBLE, cell.findViewById(R.id.btn_download).getVisibility());

        cell.findViewById(R.id.btn_download).performClick();
        // The new download lands under the new storage path.
        assertTrue(Shelf.waitFor(() -> marker("sc20260101").exists()
                && marker("sc20260101").getPath().startsWith(StorageHelper.getAppStoragePath(a))
                && cell.findViewById(R.id.btn_download).getVisibility() == View.INVISIBLE));

        // Next start, on the SD card: OK without a tap keeps the SD card.
        MainActivity next = startOn2026();
        ((ListView) next.findViewById(R.id.listview1)).performItemClick(null, 8, 0);
        Shelf.waitFor(() -> true);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // the warning
        Shelf.waitFor(() -> true);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shelf.waitFor(() -> true);
        // Read through the new activity, the index is still 1.
        assertEquals(1, StorageHelper.getAppStorageIndex(next));
    }

    @Test
    public void unzipKeepsEntriesInsideTargetAlsoThroughALinkedFolder() throws Exception {
        MainActivity a = startOn2026();
        File real = new File(StorageHelper.getAppStoragePath(a), "real");
        real.mkdirs();
        File linked = new File(StorageHelper.getAppStoragePath(a), "linked");
        // The zip sits behind a symbolic link, so the target folder is reached through the linked
        // path.
        Files.createSymbolicLink(linked.toPath(), real.toPath());
        File zip = new File(linked, "bk.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("bk-01-01.xml"));
            out.write("<album/>".getBytes());
            // This entry's path climbs out of the target folder.
            out.putNextEntry(new ZipEntry("../escaped.xml"));
            out.write("<album/>".getBytes());
        }

        // unzip still returns true; the inside entry goes to a folder named after the zip, while
        // the escaping entry does not appear next to it.
        assertTrue(a.unzipZippedFile(zip.getPath()));

        assertTrue(new File(real, "bk/bk-01-01.xml").exists());
        assertFalse(new File(real, "escaped.xml").exists());
    }
}
