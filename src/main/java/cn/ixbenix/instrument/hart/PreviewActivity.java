/*
 * Shows a tab-separated, UTF-16 text file as an HTML table in a WebView. onCreate takes the file
 * path from the "path" extra and uses the file name as the title. buildHtmlTable turns the file's
 * lines into table rows, and onCreate wraps that table in a page with styles and a caption ending
 * in the path. Save returns RESULT_OK and closes, while back closes without setting a result.
 */
package cn.ixbenix.instrument.hart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import cn.ixbenix.instrument.bluetooth.common.ui.EditTitleBar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class PreviewActivity extends Activity implements EditTitleBar.OnTitleBarClickListener {
	WebView webView;
	EditTitleBar titleBar;
	String filePath = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.LAYOUT_PREVIEW);
		webView = (WebView)this.findViewById(IdRes.WEB_VIEW);
		titleBar = (EditTitleBar) findViewById(IdRes.TITLE_BAR);
		titleBar.setSaveButtonTitle(StringRes.SAVE_BUTTON_TITLE);
		titleBar.setListener(this);

		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		// The "path" extra must be present, since the File built from it drives both the title and
		// the table.
		this.filePath = bundle.getString("path");
		File file = new File(filePath);
		titleBar.setTitle(file.getName());

		String tTable= loadTableHtml();
		String caption = this.getString(StringRes.CAPTION_PREFIX);
		String content = "<html><head><title>Hart Device List</title>"
		+ "<meta charset=\"UTF-16\">"
		+ "<style type=\"text/css\">"
		+ ".myTable { background-color:#eee;border-collapse:collapse; }"
		+ ".myTable th { background-color:#000;color:white;width:50%; }"
		+ ".myTable td, .myTable th { padding:5px;border:1px solid #000; }"
		+ "</style></head>"
		+ "<body><br><br>"

		+ tTable

		+ "<br><br><caption>"
		+caption + filePath
		+"</caption></body></html>";

		// The encoding given here matches the page's meta charset and the UTF-16 decoding used to
		// read the file.
		webView.loadDataWithBaseURL(null, content, "text/html", "UTF-16", null);
	}

	@Override
	public void onSave() {
		this.setResult(Activity.RESULT_OK);
		this.finish();
		overridePendingTransition(AnimRes.backEnter,AnimRes.backExit);
	}

	public String loadTableHtml() {
		File file = new File(filePath);
		return buildHtmlTable(file.getAbsolutePath());
	}

	/**
	 * The first line with at least two tab-separated fields becomes the header row, and later
	 * lines become data rows. Lines with fewer fields are skipped, and the last field of every
	 * line is dropped. Each cell is wrapped in single quotes. Example: "A\tB\tC" gives cells 'A'
	 * and 'B'. "A\tB\t" splits to ["A","B"], because split drops trailing empty strings, so it
	 * gives only 'A'.
	 */
	public static String buildHtmlTable(String theFile) {
		StringBuffer table = new StringBuffer();
		try {
			InputStreamReader isr = new InputStreamReader(new FileInputStream(theFile), "UTF-16" );
			BufferedReader reader = new BufferedReader(isr);
			String s = null;
			table.append("<table class=\"myTable\">");
			int iLine = 0;
			while ((s =  reader.readLine()) != null) {
				String[] parts = s.split("\t");
				if (parts.length<=1)
					continue;
				// iLine only ever moves from 0 to 1, so it just tells the header line apart from
				// all later lines.
				if (iLine==0) {
					table.append("<tr>");
					for (int i=0;i<parts.length-1;i++) {
						table.append("<th>'" + parts[i] + "'</th>");
					}
					table.append("</tr>");
					iLine++;
					continue;
				} else {
					table.append("<tr>");
					for (int i=0;i<parts.length-1;i++) {
						table.append("<td>'" + parts[i]  + "'</td>");
					}
					table.append("</tr>");
				}
			}
			isr.close();
			table.append("</table>");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return table.toString();
	}

	@Override
	public void onBack() {
		this.finish();
		this.overridePendingTransition(AnimRes.backEnter,AnimRes.backExit);
	}
}
