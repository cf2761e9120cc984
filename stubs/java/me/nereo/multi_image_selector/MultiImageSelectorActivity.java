/*
 * Stand-in for the multi-image-selector library screen: lists the picture files on the device
 * (the media store plus the DCIM and Pictures folders), newest first, and returns the chosen
 * paths as an ArrayList&lt;String&gt; under {@link #EXTRA_RESULT} with RESULT_OK.
 */
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.jalriza.healthtree.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MultiImageSelectorActivity extends Activity {

	/** int: how many pictures may be chosen (default 9). */
	public static final String EXTRA_SELECT_COUNT = "max_select_count";
	/** int: {@link #MODE_SINGLE} or {@link #MODE_MULTI} (default). */
	public static final String EXTRA_SELECT_MODE = "select_count_mode";
	/** ArrayList&lt;String&gt;: paths chosen at the start. */
	public static final String EXTRA_DEFAULT_SELECTED_LIST = "default_list";
	/** ArrayList&lt;String&gt; in the result: the chosen paths. */
	public static final String EXTRA_RESULT = "select_result";

	public static final int MODE_SINGLE = 0;
	public static final int MODE_MULTI = 1;

	private static final String[] IMAGE_EXTENSIONS = { ".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp" };
	private static final int MAX_FOLDER_DEPTH = 4;

	private final List<String> images = new ArrayList<String>();
	private final ArrayList<String> selected = new ArrayList<String>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ExecutorService loader = Executors.newFixedThreadPool(2);
	private final LruCache<String, Bitmap> thumbs = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	private int maxCount;
	private int mode;
	private Button commit;
	private ImageAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_default);
		Intent intent = getIntent();
		maxCount = intent.getIntExtra(EXTRA_SELECT_COUNT, 9);
		mode = intent.getIntExtra(EXTRA_SELECT_MODE, MODE_MULTI);
		ArrayList<String> defaults = intent.getStringArrayListExtra(EXTRA_DEFAULT_SELECTED_LIST);
		if (defaults != null) {
			for (String path : defaults) {
				if (path != null && !selected.contains(path)) {
					selected.add(path);
				}
			}
		}

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		commit = (Button) findViewById(R.id.commit);
		commit.setVisibility(mode == MODE_MULTI ? View.VISIBLE : View.GONE);
		commit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWith(selected);
			}
		});
		updateCommit();

		// Every cell of this grid is a picture. By default the library puts a camera cell first,
		// and it has an extra that turns that cell off. This stub has no camera cell and does not
		// read that extra.
		GridView grid = (GridView) findViewById(R.id.grid);
		adapter = new ImageAdapter();
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onImageClicked(images.get(position));
			}
		});

		loader.execute(new Runnable() {
			@Override
			public void run() {
				final List<String> found = findImages();
				handler.post(new Runnable() {
					@Override
					public void run() {
						images.clear();
						images.addAll(found);
						adapter.notifyDataSetChanged();
					}
				});
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		loader.shutdownNow();
	}

	private void onImageClicked(String path) {
		if (mode == MODE_SINGLE) {
			ArrayList<String> one = new ArrayList<String>();
			one.add(path);
			finishWith(one);
			return;
		}
		if (selected.contains(path)) {
			selected.remove(path);
		} else if (selected.size() >= maxCount) {
			Toast.makeText(this, R.string.msg_amount_limit, Toast.LENGTH_SHORT).show();
			return;
		} else {
			selected.add(path);
		}
		updateCommit();
		adapter.notifyDataSetChanged();
	}

	private void finishWith(ArrayList<String> paths) {
		Intent data = new Intent();
		data.putStringArrayListExtra(EXTRA_RESULT, new ArrayList<String>(paths));
		setResult(RESULT_OK, data);
		finish();
	}

	private void updateCommit() {
		commit.setText("完成(" + selected.size() + "/" + maxCount + ")");
		commit.setEnabled(!selected.isEmpty());
	}

	/** Picture files from the media store and the picture folders, newest first. */
	private List<String> findImages() {
		// The library fills its grid from a media store query alone. This stub also walks the DCIM
		// and Pictures folders to a fixed depth, skips hidden entries, and orders the combined
		// list by each file's last-modified time.
		Set<String> paths = new LinkedHashSet<String>();
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			while (cursor != null && cursor.moveToNext()) {
				String path = cursor.getString(0);
				if (path != null && new File(path).isFile()) {
					paths.add(path);
				}
			}
		} catch (RuntimeException e) {
			// no media store to ask (e.g. storage not mounted): the folders below still count
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), 0, paths);
		collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), 0, paths);

		List<String> result = new ArrayList<String>(paths);
		Collections.sort(result, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				long ta = new File(a).lastModified();
				long tb = new File(b).lastModified();
				return ta < tb ? 1 : (ta == tb ? 0 : -1);
			}
		});
		return result;
	}

	private static void collect(File dir, int depth, Set<String> out) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.getName().startsWith(".")) {
				continue;
			}
			if (f.isDirectory()) {
				if (depth < MAX_FOLDER_DEPTH) {
					collect(f, depth + 1, out);
				}
			} else if (isImage(f.getName())) {
				out.add(f.getAbsolutePath());
			}
		}
	}

	private static boolean isImage(String name) {
		String lower = name.toLowerCase();
		for (String ext : IMAGE_EXTENSIONS) {
			if (lower.endsWith(ext)) {
				return true;
			}
		}
		return false;
	}

	/** A thumbnail of about 200 px for the grid, or null if the file cannot be decoded. */
	private static Bitmap decodeThumb(String path) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 1;
		while (bounds.outWidth / (opts.inSampleSize * 2) >= 200 && bounds.outHeight / (opts.inSampleSize * 2) >= 200) {
			opts.inSampleSize *= 2;
		}
		return BitmapFactory.decodeFile(path, opts);
	}

	private class ImageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public Object getItem(int position) {
			return images.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.list_item_image, parent, false);
			}
			final String path = images.get(position);
			boolean chosen = selected.contains(path);
			convertView.findViewById(R.id.mask).setVisibility(chosen ? View.VISIBLE : View.GONE);
			convertView.findViewById(R.id.checkmark).setVisibility(chosen ? View.VISIBLE : View.GONE);

			final ImageView image = (ImageView) convertView.findViewById(R.id.image);
			image.setTag(path);
			Bitmap cached = thumbs.get(path);
			if (cached != null) {
				image.setImageBitmap(cached);
			} else {
				image.setImageResource(R.drawable.default_error);
				loader.execute(new Runnable() {
					@Override
					public void run() {
						final Bitmap bitmap = decodeThumb(path);
						if (bitmap == null) {
							return;
						}
						thumbs.put(path, bitmap);
						handler.post(new Runnable() {
							@Override
							public void run() {
								// the view may show another picture by now
								if (path.equals(image.getTag())) {
									image.setImageBitmap(bitmap);
								}
							}
						});
					}
				});
			}
			return convertView;
		}
	}
}
