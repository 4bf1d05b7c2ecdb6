/*
 * Lists zip files found on the device, loaded by LoadLocalZipTask in simple or full mode depending
 * on a preference. Pulling to refresh or a mode change starts a new load, and onLocalZipLoaded
 * replaces the list contents. Each row's button runs UnzipLocalZipTask into the external storage
 * root under a modal progress dialog. onUnzipped then sends the first returned path to the system
 * package installer. A long press asks to delete the file and removes its row.
 */
package com.solrebex.gamecenter.module;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.solrebex.gamecenter.BaseFragment;
import com.solrebex.gamecenter.MyApplication;
import com.solrebex.gamecenter.R;
import com.solrebex.gamecenter.entities.LoadZipActionType;
import com.solrebex.gamecenter.entities.LocalZipEntity;
import com.solrebex.gamecenter.module.settings.SettingPreferenceActivity;
import com.solrebex.gamecenter.task.LoadLocalZipCallback;
import com.solrebex.gamecenter.task.LoadLocalZipTask;
import com.solrebex.gamecenter.task.UnzipLocalZipCallback;
import com.solrebex.gamecenter.task.UnzipLocalZipTask;
import com.solrebex.gamecenter.widgets.pull.PullToRefreshView;
import com.solrebex.lib.utilities.TextUtil;

import java.io.File;
import java.util.ArrayList;

public class LocalInstallFragment extends BaseFragment implements LoadLocalZipCallback,
		UnzipLocalZipCallback, PullToRefreshView.OnRefreshListener, AdapterView.OnItemLongClickListener {
	private PullToRefreshView mListView;
	private RelativeLayout mEmptyView, mRootView;
	private ArrayList<LocalZipEntity> entities = new ArrayList<LocalZipEntity>();
	private Adapter adapter;
	/**
	 * Overwritten on every getView call. It refers only to the row bound most recently.
	 */
	public ViewHolder holder;
	/**
	 * Null until the first onResume, which sets it and triggers the first load.
	 */
	private LoadZipActionType type = null;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	protected DisplayImageOptions options;
	/**
	 * Records the position of the row whose unzip button was last pressed.
	 */
	protected int currentClickItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The dialog cannot be cancelled, so it stays up until onUnzipped or onDestroy dismisses
		// it.
		dialog = new ProgressDialog(getActivity());
		dialog.setCancelable(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = (RelativeLayout) inflater.inflate(R.layout.fragment_home_local, null);
		mListView = (PullToRefreshView) mRootView.findViewById(android.R.id.list);
		mEmptyView = (RelativeLayout) mRootView.findViewById(android.R.id.empty);
		mListView.setOnItemClickListener(null);
		mListView.setOnRefreshListener(this);
		// On first creation type is still null, because onCreateView runs before onResume sets it.
		mListView.initRefreshType(type);
		adapter = new Adapter();
		mListView.setAdapter(adapter);
		mListView.setOnItemLongClickListener(this);
		return mRootView;
	}

	@Override
	public void onLocalZipLoaded(ArrayList<LocalZipEntity> result) {
		// Clearing first means a null or empty result empties the list and shows the empty view,
		// instead of keeping stale rows.
		entities.clear();
		if (result != null && result.size() > 0) {
			entities.addAll(result);
			mEmptyView.setVisibility(View.GONE);
		} else {
			mEmptyView.setVisibility(View.VISIBLE);
		}
		adapter.notifyDataSetChanged();
		mListView.onRefreshComplete(0);
	}

	/**
	 * Passed to each UnzipLocalZipTask. It is nulled in onDestroy only if it was showing.
	 */
	private ProgressDialog dialog;

	class Adapter extends BaseAdapter {

		@Override
		public int getCount() {
			return entities == null ? 0 : entities.size();
		}

		@Override
		public Object getItem(int position) {
			return entities.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows without a ViewHolder tag are inflated fresh. Tagged rows are reused.
			if (convertView != null && convertView.getTag() != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.fragment_home_local_list_item, null);
				holder.mFragmentHomeLocalLabel = (TextView) convertView
						.findViewById(R.id.mFragmentHomeLocalLabel);
				holder.mFragmentHomeIconImg = (ImageView) convertView
						.findViewById(R.id.mFragmentHomeIconImg);
				holder.mFragmentHomeLocalDetailLabel = (TextView) convertView
						.findViewById(R.id.mFragmentHomeLocalDetailLabel);
				holder.mFragmentHomeLocalBtn = (ImageButton) convertView
						.findViewById(R.id.mFragmentHomeLocalBtn);
				convertView.setTag(holder);
			}
			final LocalZipEntity entity = entities.get(position);
			holder.mFragmentHomeLocalLabel.setText(entity.getName() + "(" + entity.getSize() + ")");
			holder.mFragmentHomeLocalDetailLabel.setText(entity.getPath());
			// Set again on every bind, because a reused row may now show a different entity.
			holder.mFragmentHomeLocalBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					currentClickItem = position;
					new UnzipLocalZipTask(dialog, entity.getPath(),
							Environment.getExternalStorageDirectory().getAbsolutePath(),
							LocalInstallFragment.this).execute();
				}
			});

			//loading icon to the listview
			if (entity.getIconDrawable() != null) {
				// A ready drawable takes priority. Next an icon address goes through ImageLoader.
				// Otherwise the image is cleared and hidden, so a reused row does not keep the
				// previous icon.
				holder.mFragmentHomeIconImg.setImageDrawable(entity.getIconDrawable());
				holder.mFragmentHomeIconImg.setVisibility(View.VISIBLE);
			} else if (TextUtil.isValidate(entity.getIcon())) {
				imageLoader.displayImage(entity.getIcon(),
						holder.mFragmentHomeIconImg);
				holder.mFragmentHomeIconImg.setVisibility(View.VISIBLE);
			} else {
				holder.mFragmentHomeIconImg.setImageDrawable(null);
				holder.mFragmentHomeIconImg.setVisibility(View.GONE);
			}

			return convertView;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

	}

	static class ViewHolder {
		TextView mFragmentHomeLocalLabel;
		ImageView mFragmentHomeIconImg;
		TextView mFragmentHomeLocalDetailLabel;
		ImageButton mFragmentHomeLocalBtn;
	}

	private void install(ArrayList<String> params) {
		// Proceeds only when TextUtil.isValidate accepts the list. Only the first path is used,
		// opened with the APK MIME type.
		if (TextUtil.isValidate(params)) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(params.get(0))),
					"application/vnd.android.package-archive");
			startActivity(intent);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		boolean isSearchFullMode = MyApplication.getBooleanFromSharedPreferences(
				SettingPreferenceActivity.SEARCH_FULL_MODE, false);

		// Reloads on the first resume or when the full-mode preference has changed. For example,
		// type SIMPLE with the preference now on becomes FULL and refreshes. An unchanged
		// preference does not reload.
		if ((type == null)
				|| (isSearchFullMode && type == LoadZipActionType.SIMPLE)
				|| (!isSearchFullMode && type == LoadZipActionType.FULL)) {
			type = isSearchFullMode ? LoadZipActionType.FULL : LoadZipActionType.SIMPLE;
			mListView.initRefresh(0);
		}

	}

	@Override
	public void onUnzipped(ArrayList<String> params) {
		// Closes the progress dialog before the installer screen starts.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		install(params);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	public void onRefresh(int refreshType) {
		new LoadLocalZipTask(this, type).execute();

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// The list position is shifted down by one before indexing entities. Returning false
		// leaves the long press unconsumed.
		showDeleteConfirmDialog(position - 1);
		return false;
	}

	private void showDeleteConfirmDialog(final int position) {
		// taken now, so a reload while the dialog is open can't change the file deleted
		final LocalZipEntity entity = entities.get(position);
		new AlertDialog.Builder(getActivity())
				.setMessage(R.string.zip_delete_message)
				.setPositiveButton(R.string.General_OK, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The file is deleted only if it still exists. The row is removed by
						// object either way.
						File file = new File(entity.getPath());
						if (file.exists()) {
							file.delete();
						}
						entities.remove(entity);
						adapter.notifyDataSetChanged();
						// Dismisses the dialog passed to this listener, not the progress dialog
						// field.
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.General_Cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
	}
}
