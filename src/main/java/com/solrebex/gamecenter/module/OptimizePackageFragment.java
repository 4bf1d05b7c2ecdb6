/*
 * Lists game package folders found on storage and lets the user delete them. A pull-to-refresh
 * starts LoadLocalPackageTask with the fragment as callback. onLocalPackageLoaded then replaces
 * the shared entities list, toggles the empty label and ends the refresh. The inner Adapter draws
 * rows from that same list. Both a row tap and the row's button open showDeleteDialog, which
 * deletes the folder on disk and drops its entity from the list.
 */
package com.solrebex.gamecenter.module;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrebex.gamecenter.BaseFragment;
import com.solrebex.gamecenter.R;
import com.solrebex.gamecenter.entities.GpkConfigEntity;
import com.solrebex.gamecenter.task.LoadLocalPackageCallback;
import com.solrebex.gamecenter.task.LoadLocalPackageTask;
import com.solrebex.gamecenter.utilities.FileUtilities;
import com.solrebex.gamecenter.utilities.TranslateUtil;
import com.solrebex.gamecenter.widgets.pull.PullToRefreshView;
import com.solrebex.lib.utilities.TextUtil;

import java.util.ArrayList;

public class OptimizePackageFragment extends BaseFragment implements
        PullToRefreshView.OnRefreshListener, LoadLocalPackageCallback, AdapterView.OnItemClickListener {

	private PullToRefreshView mListView;
	private RelativeLayout mRootView;
	private RelativeLayout mEmptyView;

	/**
	 * Backs the adapter. It is replaced in full on each load and shrunk in place on delete.
	 */
	private ArrayList<GpkConfigEntity> entities = new ArrayList<GpkConfigEntity>();
	private Adapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = (RelativeLayout) inflater.inflate(
				R.layout.fragment_home_local, null);
		mListView = (PullToRefreshView) mRootView.findViewById(android.R.id.list);
		mEmptyView = (RelativeLayout) mRootView.findViewById(android.R.id.empty);
		((TextView) mEmptyView.findViewById(R.id.mBaseListEmptyLabel)).setText(R.string.no_package_zip);

		mListView.setOnItemClickListener(null);
		mListView.setOnRefreshListener(this);
		// The refresh index 0 given here is the one onRefreshComplete receives when a load
		// finishes.
		mListView.initRefresh(0);

		mListView.setOnItemClickListener(this);
		adapter = new Adapter();
		mListView.setAdapter(adapter);

		return mRootView;
	}

	@Override
	public void onRefresh(int which) {
		// Each refresh starts a new task. If two overlap, the one that finishes last decides the
		// list, because each result replaces the list in full.
		new LoadLocalPackageTask(this).execute();
	}

	/**
	 * Runs on the main thread after the task ends. An empty or invalid result empties the list and
	 * shows the empty label.
	 */
	@Override
	public void onLocalPackageLoaded(ArrayList<GpkConfigEntity> datas) {
		entities.clear();
		if (TextUtil.isValidate(datas)) {
			entities.addAll(datas);
			mEmptyView.setVisibility(View.GONE);
		} else {
			mEmptyView.setVisibility(View.VISIBLE);
		}
		adapter.notifyDataSetChanged();

		mListView.onRefreshComplete(0);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// the list has a header row, so positions are shifted by one; a tap asks first, as the
		// row's button does
		showDeleteDialog(position - 1);
	}

	/**
	 * The entity is looked up before the dialog opens, so the confirm handler acts on that object.
	 * A tap on the first data row arrives as position 1 and reaches here as index 0, while the row
	 * button passes its adapter position, 0, directly.
	 */
	protected void showDeleteDialog(final int position) {
		final GpkConfigEntity entity = entities.get(position);
		new AlertDialog.Builder(getActivity())
				.setMessage(
						TranslateUtil.translate(R.string.package_delete_message,
								entity.getSize()))
				.setPositiveButton(R.string.General_OK,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// localPath holds the package folder's absolute path, as the scan
								// set it.
								FileUtilities.deleteFile(entity.localPath);
								// Removes the entity, not the index: a reload while the dialog
								// is open may have moved or dropped its row.
								entities.remove(entity);
								// After a removal the empty label follows the list the same way it
								// does after a load.
								if (!TextUtil.isValidate(entities)) {
									mEmptyView.setVisibility(View.VISIBLE);
								} else {
									mEmptyView.setVisibility(View.GONE);
								}

								adapter.notifyDataSetChanged();
							}
						})
				.setNegativeButton(R.string.General_Cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
	}

	/**
	 * Rows are drawn straight from the fragment's entities list, so every change to that list must
	 * be followed by notifyDataSetChanged, as both load and delete do. Item ids are just
	 * positions.
	 */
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// A recycled row is reused only if it carries a ViewHolder tag. Otherwise a new row is
			// inflated, and its three child views are found once and stored in the tag.
			if (convertView != null && convertView.getTag() != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity())
						.inflate(R.layout.fragment_home_package_list_item, null);
				holder.mFragmentHomeLocalLabel = (TextView) convertView
						.findViewById(R.id.mFragmentHomeLocalLabel);
				holder.mFragmentHomeLocalDetailLabel = (TextView) convertView
						.findViewById(R.id.mFragmentHomeLocalDetailLabel);
				holder.mFragmentHomeLocalBtn = (ImageButton) convertView
						.findViewById(R.id.mFragmentHomeLocalBtn);

				convertView.setTag(holder);
			}

			GpkConfigEntity entity = entities.get(position);
			// The title joins the package name with the translated size text built from getSize.
			// The second line shows the folder path.
			holder.mFragmentHomeLocalLabel.setText(entity.name + TranslateUtil.translate(R.string.package_size, entity.getSize()));
			holder.mFragmentHomeLocalDetailLabel.setText(entity.localPath);
			// The listener is set again on every bind, so a recycled row's button uses the
			// position the row now shows, not the one it was first built for.
			holder.mFragmentHomeLocalBtn
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showDeleteDialog(position);
						}
					});

			return convertView;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}
	}

	/**
	 * One holder field serves every getView call and is overwritten on each, so it refers to the
	 * row being bound only during that call.
	 */
	public ViewHolder holder;

	static class ViewHolder {
		ImageButton mFragmentHomeLocalBtn;
		TextView mFragmentHomeLocalLabel;
		TextView mFragmentHomeLocalDetailLabel;
	}
}
