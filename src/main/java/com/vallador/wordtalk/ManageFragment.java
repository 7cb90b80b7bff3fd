/*
 * Shows every wordbook as a checkable list and runs bulk hide, show, folder, delete and merge
 * actions on the checked ones. init loads the rows from DBMaster on a worker thread and posts a
 * Handler message so the adapter is attached on the main thread. Checking a row starts a support
 * action mode whose menu picks the action. Each action saves the list scroll position in
 * Main2.editor, runs its database loop on another thread behind a ProgressDialog, and the dialog's
 * dismiss listener calls refresh, which asks Main2 to rebuild the tab and ends the action mode.
 */
package com.vallador.wordtalk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class ManageFragment extends Fragment implements
		ManageWordbookListAdapter.onCheckedListener {

	private String TAG = "ManageFragment";
	private Context mContext;
	private Handler commonHandler;
	private RelativeLayout mRoot = null;
	private ListView mListView = null;
	// Null while no action bar is shown; showActionMode starts one only when this is null, and
	// both onDestroyActionMode and finishActionMode set it back to null.
	ActionMode mMode;	

	// Static and replaced on every init, so all worker threads here use the helper from the most
	// recent init.
	public static DBMaster dbhelper;
	// Filled on the worker thread by getWordbookList and read on the main thread by
	// setWordbookList after the handler message arrives.
	private ArrayList<WordInfo> wordbookList;
	private ManageWordbookListAdapter manageWordbookListAdapter;

	/**
	 * manage_wordbook_list.xml 화면을 초기화
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no container there is nothing to attach to, so init is skipped and no load starts.
		if (container == null) {
			return null;
		}

		mContext = getActivity();
		mRoot = (RelativeLayout) inflater.inflate(R.layout.manage_wordbook_list, container,
				false);
		// When the ad-free flag is set, the root padding is cleared to zero on all sides.
		if(Main2.mIsPurchaseAdFree == true)
			mRoot.setPadding(0, 0, 0, 0);

		init();

		return mRoot;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The empty view shows whenever the list has no rows, including when no adapter was ever
		// set because the load found zero wordbooks.
		mListView = (ListView) mRoot.findViewById(android.R.id.list);
		mListView.setEmptyView(mRoot
				.findViewById(R.id.emptyView));

	}

	// Called from every action's dismiss listener once its database work ends; ending the action
	// mode also clears all checks through onDestroyActionMode.
	public void refresh() {
		((Main2) getActivity()).refresh("TAG_MANAGE");
		finishActionMode();
	}

	private void init() {
		dbhelper = new DBMaster(mContext);

		// 핸들러정의
		commonHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				switch (msg.arg1) {
				case 0:
					break;
				case 1:
					break;
				case 2:
					setWordbookList();
					break;
				default:
					break;
				}
			};
		};

		// The query runs off the main thread, and a message is posted only for a non-empty result,
		// so an empty database leaves the empty view showing.
		Thread getListThread = new Thread(new Runnable() {

			@Override
			public void run() {

				if (getWordbookList() > 0) {
					Message message = new Message();
					message.arg1 = 2;
					commonHandler.sendMessage(message);
				}
			}
		});
		getListThread.start();
	}

	/**
	 * 전체 단어장 개수 가져오기
	 */

	private int getWordbookList() {
		// Each load opens and closes the helper around the single query.
		dbhelper.open();
		wordbookList = dbhelper.selectWordbookList();
		dbhelper.close();

		return wordbookList.size();
	}

	/**
	 * 단어장리스트 화면구성
	 */

	private int setWordbookList() {

		// A new adapter starts with every check cleared, so any earlier selection is dropped on
		// reload.
		manageWordbookListAdapter = new ManageWordbookListAdapter(mContext,
				R.layout.manage_wordbook_list_item, wordbookList);
		manageWordbookListAdapter.setOnCheckedListener(this);

		mListView.setAdapter(manageWordbookListAdapter);

		// Restores the scroll position that the hide, show, folder and delete actions save under
		// this key before changing data; defaults to the top.
		if (Main2.myPref != null)
			mListView.setSelection(Main2.myPref.getInt(
					"managewordbooklist_selected_position", 0));
		
		return wordbookList.size();
	}

	// Only reached from checkbox clicks, so the adapter already exists.
	private int getSelectCount() {
		return manageWordbookListAdapter.getSelectWordbooks().size();
	}

	// Starts the action mode on the first checked row, keeps its title equal to the checked count,
	// and ends it at zero; checking two rows gives the title "2개 선택", and unchecking both finishes
	// the mode.
	private void showActionMode() {
		int select_count = getSelectCount();
		Log.d(TAG, "select "+ select_count+"/"+mMode);
		if (getSelectCount() > 0) {
		
			if (mMode == null) {
				mMode = ((Main2) getActivity())
						.startSupportActionMode(new android.support.v7.view.ActionMode.Callback() {

							@Override
							public boolean onActionItemClicked(
									android.support.v7.view.ActionMode mode, MenuItem item) {

								switch (item.getItemId()) {
								case R.id.item_hide:
									setMainShow(
											manageWordbookListAdapter
													.getSelectWordbooks(),
											false);
									break;
								case R.id.item_show:
									setMainShow(
											manageWordbookListAdapter
													.getSelectWordbooks(), true);
									break;
								case R.id.item_folder:
									setFolderName(manageWordbookListAdapter
											.getSelectWordbooks());
									break;

								case R.id.item_delete:
									deleteWordbooks(manageWordbookListAdapter
											.getSelectWordbooks());
									break;
								
								case R.id.item_mearge:
									meargeWordBook( manageWordbookListAdapter
											.getSelectWordbooks());
									break;
									
								// Opens the search screen with request code 0; the current
								// selection is not passed to it.
								case R.id.item_search_wordbook:
									startActivityForResult(new Intent(mContext, SearchWordbook.class), 0);
									break;
								default:
									break;
								}

								// Returning false leaves the mode open; it ends when refresh runs
								// after the action's dialog is dismissed.
								return false;
							}

							@Override
							public boolean onCreateActionMode(
									android.support.v7.view.ActionMode mode, Menu menu) {

								mode.getMenuInflater().inflate(
										R.menu.menu_manage_wordbook_bottom, menu);

								return true;
							}

							@Override
							public void onDestroyActionMode(
									android.support.v7.view.ActionMode mode) {
								// Runs on any way the bar closes, including its close button, so
								// the rows are unchecked as the mode ends.
								manageWordbookListAdapter.selectAll(false);
								mMode = null;
							}

							@Override
							public boolean onPrepareActionMode(
									android.support.v7.view.ActionMode mode, Menu menu) {
								// The menu inflated in onCreateActionMode is never changed
								// afterwards.
								return false;
							}

						});
			}

			// startSupportActionMode can return null, so the title is set only when a mode exists.
			if (mMode != null)
				mMode.setTitle(select_count + "개 선택");
		} else
			finishActionMode();
	}

	public void finishActionMode() {
		// ACTION MODE 취소

		if (mMode != null) {
			// finish also triggers onDestroyActionMode, which clears the checks.
			mMode.finish();
			mMode = null;
		}
	}

	// Requires at least one selected name; otherwise it only shows a toast.
	private void setMainShow(final ArrayList<String> wordbooks,
			final boolean isShow) {

		if (wordbooks.size() < 1) {
			Toast.makeText(mContext, "선택된 단어장이 없습니다.", Toast.LENGTH_SHORT)
					.show();
			return;
		}

		// Saves the first visible row so setWordbookList can scroll back to it after the reload.
		if (Main2.editor != null) {
			Main2.editor.putInt("managewordbooklist_selected_position",
					mListView.getFirstVisiblePosition());
			Main2.editor.commit();
		}

		final ProgressDialog pDialog = ProgressDialog.show(mContext, "",
				"잠시기다려 주세요.", true);
		pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				refresh();
				if (isShow == true)
					Toast.makeText(mContext, "단어장 보이기 완료.",
							Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(mContext, "단어장 감추기 완료. 내단어장에 나타나지 않습니다.",
							Toast.LENGTH_SHORT).show();

			}
		});

		Thread show_ThreadStart = new Thread(new Runnable() {

			@Override
			public void run() {

				// The static helper is opened only if it is not already open, then closed when the
				// loop ends.
				if (dbhelper.isOpen == false) {
					dbhelper.open();
				}

				for (int i = 0; i < wordbooks.size(); i++) {

					dbhelper.setMainShow(wordbooks.get(i), isShow);
				}

				dbhelper.close();
				// Dismissing the dialog when the work is done fires onDismiss, which reloads the
				// list and shows the result toast.
				pDialog.dismiss();
			}
		});

		show_ThreadStart.start();

	}

	// Asks for a folder name prefilled with the last one used, then moves every selected wordbook
	// into that folder.
	private void setFolderName(final ArrayList<String> wordbooks) {

		if (wordbooks.size() < 1) {
			Toast.makeText(mContext, "선택된 단어장이 없습니다.", Toast.LENGTH_SHORT)
					.show();
			return;
		}

		final EditText input = new EditText(mContext);
		input.setHint("폴더명을 입력하세요.");

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		input.setText(Main2.myPref.getString("last_insert_folder_name", ""));
		builder.setTitle("변경 또는 이동할 폴더명을 입력하세요.");
		builder.setView(input);

		builder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {

						final String folderName = input.getText().toString();
						// Blank or whitespace-only input is rejected with a toast and nothing is
						// written.
						if (folderName == null
								|| folderName.trim().length() < 1) {

							Toast.makeText(mContext,
									"변경 또는 이동할 폴더명을 입력하세요",
									Toast.LENGTH_SHORT).show();
						} else {
							// The reserved name is compared with the untrimmed text, so only an
							// exact match is refused.
							if (folderName.equals("전체")) {
								Toast.makeText(mContext,
										"'전체'는 사용할 수 없는 폴더명입니다.",
										Toast.LENGTH_SHORT).show();
								return;
							}

							if (Main2.editor != null) {

								Main2.editor.putInt(
										"managewordbooklist_selected_position",
										mListView
												.getFirstVisiblePosition());
								// Stored so the next folder dialog is prefilled with this name.
								Main2.editor.putString(
										"last_insert_folder_name", folderName);
								Main2.editor.commit();
							}

							final ProgressDialog pDialog = ProgressDialog
									.show(mContext, "", "잠시기다려 주세요.",
											true);
							pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

										@Override
										public void onDismiss(
												DialogInterface dialog) {
											refresh();
											Toast.makeText(mContext,
													"폴더(명) 변경 완료.",
													Toast.LENGTH_SHORT)
													.show();
										}
									});

							Thread rename_ThreadStart = new Thread(
									new Runnable() {

										@Override
										public void run() {

											if (dbhelper.isOpen == false) {
												dbhelper.open();
											}

											for (int i = 0; i < wordbooks
													.size(); i++) {

												// Each selected wordbook name is updated one at a
												// time with the same folder name.
												dbhelper.setFolderName(
														wordbooks.get(i),
														folderName);
											}

											dbhelper.close();
											pDialog.dismiss();
										}
									});

							rename_ThreadStart.start();
						}

					}
				});

		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.create().show();
	}

	// Confirms, then deletes every selected wordbook; no toast follows, only the reload.
	private void deleteWordbooks(final ArrayList<String> wordbooks) {

		if (wordbooks.size() < 1) {
			Toast.makeText(mContext, "선택된 단어장이 없습니다.", Toast.LENGTH_SHORT)
					.show();
			return;
		}

		// The scroll position is saved before the confirmation appears, so it is also saved when
		// the user cancels.
		if (Main2.editor != null) {
			Main2.editor.putInt("managewordbooklist_selected_position",
					mListView.getFirstVisiblePosition());
			Main2.editor.commit();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("단어장 삭제");
		builder.setMessage("선택된 단어장을 모두 삭제하시겠습니까?");

		builder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {

						final ProgressDialog pDialog = ProgressDialog
								.show(mContext, "", "잠시기다려 주세요.",
										true);
						pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

									@Override
									public void onDismiss(
											DialogInterface dialog) {
										refresh();
									}
								});

						Thread delete_ThreadStart = new Thread(
								new Runnable() {

									@Override
									public void run() {

										if (dbhelper.isOpen == false) {
											dbhelper.open();
										}

										for (int i = 0; i < wordbooks.size(); i++) {

											dbhelper.delWordbook(wordbooks
													.get(i));
										}

										dbhelper.close();
										pDialog.dismiss();
									}
								});

						delete_ThreadStart.start();

					}
				});

		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.create().show();
	}
	
	// Collects a target name and a merge option in a custom dialog, then hands the whole selection
	// to execMeargeWordbook.
	private void meargeWordBook(final ArrayList<String> wordbooks)
	{
		if (wordbooks.size() < 1) {
			Toast.makeText(mContext, "선택된 단어장이 없습니다.", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		
		final Dialog dialog = new Dialog(mContext);
		dialog.setContentView(R.layout.meargewordbook);
		dialog.setTitle("단어장 합치기");			
		dialog.setCancelable(true);		
		
		Button button =  (Button) dialog.findViewById(R.id.btn_ok);		
		final EditText et_wordbook_name = (EditText) dialog.findViewById(R.id.et_wordbook_name);
		final Spinner sp_mearge_option = (Spinner) dialog.findViewById(R.id.sp_mearge_option);
		
	    button.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	String wordbookname = et_wordbook_name.getText().toString();
	        	// The spinner position indexes the values array; choosing the second item passes
	        	// Integer.parseInt of mearge_values[1] as the option.
	        	int option = sp_mearge_option.getSelectedItemPosition();
	        	String[] mearge_values = getResources().getStringArray(R.array.mearge_option_values);
	        	// 유효성 검사
	        	if(wordbookname.equals("") || wordbookname == null)
	        	{
	        		Toast.makeText(mContext, "단어장명을 입력하세요.", Toast.LENGTH_SHORT)
	    			.show();
	        	} else {
	        		// The input dialog closes right after the merge thread starts, and the
	        		// progress dialog takes its place.
	        		execMeargeWordbook(dialog, wordbooks, wordbookname, Integer.parseInt(mearge_values[option]));
	        		dialog.dismiss();
	        	}
	        }
	    });
	    
	    dialog.show();
	    
	    
	}
	
	// Runs a single meargeWordbook call with the whole list on a worker thread; dismissing the
	// progress dialog triggers refresh.
	private void execMeargeWordbook(final Dialog dialog, final ArrayList<String> wordbooks, final String wordBookName, final int meargeOption)
	{
		final ProgressDialog pDialog = ProgressDialog.show(mContext, "", "합치기중, 잠시기다려 주세요.", true);
		pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				refresh();									}
		});

        Thread mergeThread = new Thread(new Runnable() {
            public void run() {

				if (dbhelper.isOpen == false) {
					dbhelper.open();
				}

				dbhelper.meargeWordbook(wordbooks, wordBookName,  meargeOption);
				
				dbhelper.close();
				pDialog.dismiss();
            }

        });

        mergeThread.start();
	}

	/**
	 * position의 체크 상태를 반전하고 액션모드를 갱신한다.
	 * 
	 * @param position
	 * @param view
	 */

	@Override
	public void onChecked(final int position, View view) {
		// Flips the stored check for the row; setChecked redraws the list, and showActionMode then
		// updates or ends the bar.
		boolean checked = manageWordbookListAdapter.isChecked(position);

		manageWordbookListAdapter.setChecked(position, checked ? false : true);

		showActionMode();
	}

	@Override
	public void onDetach() {
		// Ends the action mode before the fragment leaves its activity, so the bar does not
		// outlive it.
		finishActionMode();
		super.onDetach();
	}
}
