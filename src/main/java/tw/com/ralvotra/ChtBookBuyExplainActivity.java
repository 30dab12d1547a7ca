package tw.com.ralvotra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import tw.com.ralvotra.utility.R;

/**
 * The bookstore of the bookcase: lists the books of the server's list (ChtBookCaseActivity._renberioList)
 * with the price the bookcase keeps for each (pref <bid>_PRICE; free for "_50" trials), and opens
 * ChtBookWebDetailActivity for the one tapped. Started by ChtBookCaseActivity.gotoBookstore for a result; RESULT_OK, set
 * once a detail page has been visited, makes the bookcase refresh its list.
 */
public class ChtBookBuyExplainActivity extends Activity {
	private static final int BOOK_DETAIL_REQUEST = 1;
	private ArrayList<Map<String, String>> mBooks;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chtbookbuyexplain);
		mBooks = ChtBookCaseActivity._renberioList;
		if (mBooks == null) { // the bookcase has not loaded its list
			mBooks = new ArrayList<Map<String, String>>();
		}

		ArrayList<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> book : mBooks) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("CHTBookName", book.get("CHTBookName"));
			String price = ChtBookCaseActivity.SpGetStiring(this, book.get("bid") + "_PRICE", "");
			if (book.get("bid").contains("_50")) {
				price = getString(R.string.cht_bookbuy_free);
			} else if (price.length() > 0) {
				price = "NT$" + price;
			}
			row.put("price", price);
			rows.add(row);
		}
		ListView lv = (ListView) findViewById(R.id.cht_bookbuyexplain_lv);
		lv.setAdapter(new SimpleAdapter(this, rows, R.layout.chtbookbuyexplain_row,
				new String[] { "CHTBookName", "price" },
				new int[] { R.id.cht_bookbuyexplain_name, R.id.cht_bookbuyexplain_price }));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent it = new Intent(ChtBookBuyExplainActivity.this, ChtBookWebDetailActivity.class);
				it.putExtra("bid", mBooks.get(position).get("bid"));
				it.putExtra("CHTBookName", mBooks.get(position).get("CHTBookName"));
				startActivityForResult(it, BOOK_DETAIL_REQUEST);
			}
		});

		ImageButton button_back = (ImageButton) findViewById(R.id.cht_bookbuyexplain_back);
		button_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == BOOK_DETAIL_REQUEST) {
			setResult(RESULT_OK);
		}
	}
}
