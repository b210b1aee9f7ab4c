/*
 * Lists the current user's media entries as rows with a title built from the content type and
 * capture hour:minute, and two lines showing whether each entry was sent to FileDB and to the API.
 * The list is loaded once from DatabaseAdapter in onCreate and sorted by acquire time. After that
 * a listener registered with Operations patches the shared mediaList in place: it drops entries
 * sent to both targets, refreshes known ones, appends unknown unsent ones, and then installs a new
 * adapter. ColorAdapter draws the row whose id matches the media id Operations is currently
 * processing in dark green. The clear button empties the queue in Operations and closes the
 * screen.
 */
package pl.net.cylator.eremiza;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import pl.net.cylator.eremiza.events.IMediaEntryChangedListener;
import pl.net.cylator.eremiza.events.MediaEntryEventObject;
import pl.net.cylator.eremiza.framework.DatabaseAdapter;
import pl.net.cylator.eremiza.framework.FontSizeListAdapter;
import pl.net.cylator.eremiza.framework.Operations;
import pl.net.cylator.eremiza.model.MediaEntry;

public class UploadingMediaListActivity extends AppCompatActivity {
	private ListView mediaListView;
	
	/**
	 * Shared by the listener, getItemByMediaId and ColorAdapter.getView, which reads rows from
	 * this field by position; getData replaces the whole list.
	 */
	private ArrayList<Map<String, Object>> mediaList = new ArrayList<>();
	private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
	private Handler handler;
	
	private IMediaEntryChangedListener mediaEntryChangedListener = new IMediaEntryChangedListener() {
		@Override
		public void onMediaEntryChanged(final MediaEntryEventObject e) {
			handler.post(new Runnable() {
				public void run() {
					Map<String, Object> item = getItemByMediaId(e.getMediaEntry().getId());
					if (item != null) {
						if (e.getMediaEntry().isSentToApi() && e.getMediaEntry().isSentToFileDB()) {
							mediaList.remove(item);
						} else {
							setItemData(item, e.getMediaEntry());
						}
					} else if (!e.getMediaEntry().isSentToApi() || !e.getMediaEntry().isSentToFileDB()) {
						addItem(mediaList, e.getMediaEntry());
					}
					// Building a new adapter on every change also re-reads the currently processed
					// media id, because ColorAdapter captures it when it is constructed.
					mediaListView.setAdapter(new ColorAdapter(UploadingMediaListActivity.this, mediaList,
							android.R.layout.two_line_list_item,
							new String[] {"title", "info" },
							new int[] {android.R.id.text1, android.R.id.text2 }));
				}
			});
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_uploading_media_list);
		handler = new Handler();
		mediaListView = (ListView) findViewById(R.id.listViewMedia);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		findViewById(R.id.buttonClearMediaQueue).setOnClickListener(new ButtonClearMediaQueueOnClickListener());
		reloadMediaList();
		// Registered after the initial load, so live changes are applied to a list that already
		// exists.
		Operations.getInstance().addMediaEntryChangedListener(mediaEntryChangedListener);
	}
	
	@Override
	public void onDestroy() {
		Operations.getInstance().removeMediaEntryChangedListener(mediaEntryChangedListener);
		super.onDestroy();
	}
	
	private void reloadMediaList() {
		mediaListView.setAdapter(new ColorAdapter(this, getData(),
				android.R.layout.two_line_list_item,
				new String[] {"title", "info" },
				new int[] {android.R.id.text1, android.R.id.text2 }));
	}
	
	private List<Map<String, Object>> getData() {
		// Assigning the field here makes the adapter data and mediaList the same object, so
		// getView's reads match what the adapter holds. With no current user the list stays empty.
		mediaList = new ArrayList<>();
		if (Operations.getInstance().getCurrentUser() != null) {
			DatabaseAdapter dbAdapter = new DatabaseAdapter(this);
			List<MediaEntry> mediaEntries = dbAdapter.getMediaEntries(
				Operations.getInstance().getCurrentUser().getBsisId(), true);
			for (MediaEntry mediaEntry : mediaEntries) {
				addItem(mediaList, mediaEntry);
			}
			Collections.sort(mediaList, mediaEntryComparator);
		}
		return mediaList;
	}
	
	private void addItem(List<Map<String, Object>> data, MediaEntry mediaEntry) {
		Map<String, Object> item = new HashMap<>();
		setItemData(item, mediaEntry);
		data.add(item);
	}
	
	private Map<String, Object> getItemByMediaId(long mediaId) {
		for (Map<String, Object> item : mediaList) {
			// A linear search by id; it relies on setItemData having stored the entry under
			// "media" in every row.
			if (((MediaEntry)item.get("media")).getId() == mediaId) {
				return item;
			}
		}
		return null;
	}
	
	private void setItemData(Map<String, Object> item, MediaEntry mediaEntry) {
		if (item != null) {
			// Only "image/jpeg" is titled as a photo; any other content type, including null, is
			// titled as a video. An example title is "Zdjęcie z godz. 14:07".
			if ("image/jpeg".equals(mediaEntry.getContentType())) {
				item.put("title", "Zdjęcie z godz. " + sdf.format(mediaEntry.getAquireTime()));
			} else {
				item.put("title", "Wideo z godz. " + sdf.format(mediaEntry.getAquireTime()));
			}
			item.put("info", (new StringBuilder("Wysłano do FileDB: "))
					.append(mediaEntry.isSentToFileDB() ? getString(R.string.yes) : getString(R.string.no))
					.append("\nWysłano do API: ")
					.append(mediaEntry.isSentToApi() ? getString(R.string.yes) : getString(R.string.no))
					.toString());
			// Stores the entry itself so later lookups, highlighting and sorting can reach its id
			// and acquire time.
			item.put("media", mediaEntry);
		}
	}
	
	private class ButtonClearMediaQueueOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			Operations.getInstance().clearMediaQueue();
			// The list is not reloaded; the activity simply closes after asking Operations to
			// clear the queue.
			finish();
		}
	}
	
	private class ColorAdapter extends FontSizeListAdapter {
		private ColorStateList defaultTextColor;
		/**
		 * Read once per adapter instance, so the highlight changes only when a new adapter is
		 * installed.
		 */
		private Long currentProcessedId = Operations.getInstance().getCurrentProcessedMediaId();
		
		public ColorAdapter(Context context, List<? extends Map<String, ?>> data,
				int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			TextView text1 = (TextView) view.findViewById(android.R.id.text1);
			TextView text2 = (TextView) view.findViewById(android.R.id.text2);
			// Taken from the first row before any override, so recycled rows that were highlighted
			// can be reset to the theme's colours.
			if (defaultTextColor == null) {
				defaultTextColor = text1.getTextColors();
			}
			
			MediaEntry mediaEntry = (MediaEntry) mediaList.get(position).get("media");
			// The boxed id is compared with equals against the entry's id; a null id means no row
			// is highlighted.
			if (mediaEntry != null && currentProcessedId != null && currentProcessedId.equals(mediaEntry.getId())) {
				text1.setTextColor(Color.rgb(0, 100, 0));
				text2.setTextColor(Color.rgb(0, 100, 0));
			} else {
				text1.setTextColor(defaultTextColor);
				text2.setTextColor(defaultTextColor);
			}
			
			return view;
		}
	}
	
	/**
	 * Orders rows by acquire time, earliest first.
	 */
	private final Comparator<Map<String, Object>> mediaEntryComparator = new Comparator<Map<String, Object>>() {
		@Override
		public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
			MediaEntry firstEntry = (MediaEntry) lhs.get("media");
			MediaEntry secondEntry = (MediaEntry) rhs.get("media");
			return firstEntry.getAquireTime().compareTo(secondEntry.getAquireTime());
		}
	};
}
