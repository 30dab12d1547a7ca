/*
 * Feeds small XML strings through each SAX handler the app uses and checks what the handler
 * collects. The formats covered are the book list, the purchase-code reply, per-issue meta and PDF
 * track lists, and the teaching schedule. The parse helper builds a namespace-aware JAXP reader so
 * handlers receive local element names. A handler's results are read only after parse returns.
 */
package tw.com.renberio.scmagazine;

import static org.junit.Assert.*;

import android.graphics.Rect;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/** Each XML format the app reads, parsed from a small sample by its handler. */
@RunWith(RobolectricTestRunner.class)
public class XmlHandlersTest {

    /**
     * Malformed XML throws out of parse, which fails the test.
     */
    private static void parse(DefaultHandler handler, String xml) throws Exception {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);                                   // as Android's own parser is
        XMLReader reader = spf.newSAXParser().getXMLReader();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new StringReader(xml)));
    }

    @Test
    public void bookListGivesBooksAndLatestBookID() throws Exception {
        MagListDataHandler handler = new MagListDataHandler();
        // The appstorelatestbid outside mebooks is not taken; the one inside is, so the latest
        // book is SC202403. The second book's EBOOK and BID tags are upper case.
        parse(handler, "<reply><appstorelatestbid>outside</appstorelatestbid><mebooks><appstorelatestbid>SC202403</appstorelatestbid>"
                + "<eBook><bid>SC202403</bid><sale>1</sale><Delivery-ID>sc20240301</Delivery-ID>"
                + "<bookName>2024年3月號</bookName><icon>sc202403.png</icon><hasTrial>1</hasTrial>"
                + "<trialSku>sc20240301_50</trialSku></eBook>"
                + "<EBOOK><BID>SC202402</BID><sale>0</sale><hasTrial>x</hasTrial></EBOOK></mebooks></reply>");
        assertEquals("SC202403", handler.getLatestBookID());
        ArrayList<BookItem> books = handler.getArrayOfBooks();
        assertEquals(2, books.size());
        BookItem book = books.get(0);
        assertEquals("SC202403", book.bookID);
        // sale 1 makes a book purchasable, and hasTrial 1 marks trial content as offered.
        assertTrue(book.isBookPurchasable());
        assertEquals("sc20240301", book.bookDeliveryID);
        assertEquals("2024年3月號", book.bookTitleName);
        assertEquals("sc202403.png", book.bookIconName);
        assertTrue(book.isTrialContentOffered());
        assertEquals("sc20240301_50", book.bookTrialSkuID);
        assertEquals("SC202402", books.get(1).bookID);                // names match ignoring case
        assertFalse(books.get(1).isBookPurchasable());
        assertFalse(books.get(1).isTrialOffered);                     // non-numeric flag reads false
    }

    @Test
    public void pcodeReplyGivesBooksAndErrorCode() throws Exception {
        PCodeXmlHandler handler = new PCodeXmlHandler();
        parse(handler, "<mebooks><error>0</error><eBook><bid>SC202403</bid><bookName>March</bookName>"
                + "<sale>1</sale></eBook><eBook><bid>SC202404</bid></eBook></mebooks>");
        // The error element's text is kept as a string.
        assertEquals("0", handler.getErrorMessage());
        assertEquals(2, handler.getArrayOfBooks().size());
        assertEquals("SC202403", handler.getArrayOfBooks().get(0).bookID);
        assertEquals("March", handler.getArrayOfBooks().get(0).bookTitleName);
        // In this reply, sale 1 is expected not to make the book purchasable.
        assertFalse(handler.getArrayOfBooks().get(0).isBookPurchasable());
    }

    @Test
    public void metaXmlGivesTracksAndExtra() throws Exception {
        MetaXmlHandler handler = new MetaXmlHandler();
        // CDATA inside extra comes back as raw text, not as parsed elements.
        parse(handler, "<album><extra><![CDATA[<all><lecture><day>1</day></lecture></all>]]></extra>"
                + "<track><index>1</index><title>Article 1</title><subtitle>Sub</subtitle>"
                + "<day>1</day><level>2</level></track>"
                + "<track><index>two</index><title>Article 2</title><day>2</day></track></album>");
        assertEquals("<all><lecture><day>1</day></lecture></all>", handler.getExtraXml());
        ArrayList<MetaXmlTrackItem> tracks = handler.getArrayOfTrackItems();
        assertEquals(2, tracks.size());
        MetaXmlTrackItem track = tracks.get(0);
        assertEquals(1, track.mTrackIndex);
        assertEquals("Article 1", track.mTitleName);
        assertEquals("Sub", track.mSubTitleName);
        // day is kept as text, while index and level are parsed to ints.
        assertEquals("1", track.mDays);
        assertEquals(2, track.mContentLevel);
        assertEquals(0, tracks.get(1).mTrackIndex);                   // bad number keeps the default
        assertEquals("2", tracks.get(1).mDays);
    }

    @Test
    public void pdfXmlGivesTracksAndContentsPages() throws Exception {
        PdfXmlHandler handler = new PdfXmlHandler();
        parse(handler, "<album><extra>E</extra>"
                + "<track><index>1</index><title>T1</title><subtitle>S1</subtitle><day>1</day><level>1</level>"
                + "<lecture><mediaid>sc20240301-01-101</mediaid></lecture></track>"
                + "<track><index>2</index><title>T2</title><lecture><mediaid>sc20240301-01-102</mediaid></lecture></track>"
                + "<contents><mediaid>sc20240301-01-72</mediaid>"
                + "<lecture><index>2</index><coordinate>40,280,700,420</coordinate></lecture>"
                + "<lecture><index>1</index><coordinate>40,120,700,260</coordinate></lecture>"
                + "<lecture><index>3</index><coordinate>1,2,3</coordinate></lecture></contents></album>");
        // A mediaid inside a track's lecture becomes that track's mPdfName. The contents block
        // becomes one page whose map is keyed by lecture index.
        assertEquals("E", handler.getExtraXml());
        ArrayList<PdfXmlTrackItem> tracks = handler.getArrayOfTrackItems();
        assertEquals(2, tracks.size());
        assertEquals(1, tracks.get(0).mTrackIndex);
        assertEquals("T1", tracks.get(0).mTitleName);
        assertEquals("sc20240301-01-101", tracks.get(0).mPdfName);
        assertEquals(2, tracks.get(1).mTrackIndex);
        assertEquals("sc20240301-01-102", tracks.get(1).mPdfName);

        assertEquals(1, handler.getArrayOfContentsItems().size());
        PdfXmlContentsItem page = handler.getArrayOfContentsItems().get(0);
        assertEquals("sc20240301-01-72", page.contentsPageFilename);
        // Keys come out ascending (1, 2) even though the XML lists 2 before 1. Lecture 3 is absent
        // because its coordinate has only three numbers.
        assertEquals(Arrays.asList(1, 2), new ArrayList<Integer>(page.mapOfCoordinates.keySet()));
        Rect rect = page.mapOfCoordinates.get(1);                     // a coordinate needs 4 numbers
        // "40,120,700,260" maps to left, top, right and bottom in that order.
        assertEquals(40, rect.left);
        assertEquals(120, rect.top);
        assertEquals(700, rect.right);
        assertEquals(260, rect.bottom);
    }

    @Test
    public void teachingXmlGivesLecturesAndTimedUnits() throws Exception {
        TeachingXmlHandler handler = new TeachingXmlHandler();
        // Each time is m:ss converted to milliseconds and belongs to the latest title. Warm-up
        // gets "00:35", which is 35000. Grammar gets " 2:10 ", trimmed to 2*60 + 10 = 130 s, which
        // is 130000. Review gets "90", which has no colon.
        parse(handler, "<all><lecture><day>1</day><time>0:05</time>"
                + "<title>Warm-up</title><time>00:35</time>"
                + "<title>Grammar</title><time> 2:10 </time>"
                + "<title>Review</title><time>90</time></lecture>"
                + "<lecture><day>2</day><title>Quiz</title><time>a:b</time></lecture></all>");
        ArrayList<TeachingTrackItem> lectures = handler.getArrayOfTrackItems();
        assertEquals(2, lectures.size());
        assertEquals(1, lectures.get(0).mTrackDay);
        ArrayList<TeachingUnit> units = lectures.get(0).mArrayOfUnits;
        assertEquals(3, units.size());                                // a time before any title is ignored
        assertEquals("Warm-up", units.get(0).unitTitle);
        assertEquals(35000, units.get(0).unitTime);
        assertEquals(130000, units.get(1).unitTime);
        assertEquals(-1, units.get(2).unitTime);                      // no colon
        assertEquals(2, lectures.get(1).mTrackDay);
        // "a:b" also gives -1, since its parts are not numbers.
        assertEquals(-1, lectures.get(1).mArrayOfUnits.get(0).unitTime);
    }
}
