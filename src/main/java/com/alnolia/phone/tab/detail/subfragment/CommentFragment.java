/*
 * Shows a subject's comments in a list and lets a logged-in user post new ones through a bottom
 * popup. On activity creation, refresh shows a loading notice and starts CommentLoadTask. That
 * task fetches page 1 from DataProxy on a background thread and puts this user's comments saved
 * locally in the last day ahead of it. Its result goes through showComments to renderComments,
 * which fills the adapter, reports the total to an optional CommentCountListener and builds a
 * CommentLoader for later pages. loadNextPage and the Handler made in renderComments share
 * currentPage and canLoadMore, so at most one page request runs at a time. Posting runs
 * sendComment's checks, then postComment, whose success path updates the list and count and stores
 * the comment in CommentRecordDao.
 */
package com.alnolia.phone.tab.detail.subfragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.data.MovieType;
import com.alnolia.data.local.CommentRecord;
import com.alnolia.data.local.CommentRecordDao;
import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.data.Comment;
import com.alnolia.phone.data.CommentInfo;
import com.alnolia.phone.data.CommentReponseInfo;
import com.alnolia.phone.data.CommentUploadInfo;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.UserInfo;
import com.alnolia.phone.login.LoginFragment;
import com.alnolia.phone.network.NetworkStateManager;
import com.alnolia.phone.tab.detail.comment.CommentAdapter;
import com.alnolia.phone.tab.detail.comment.CommentLoader;
import com.alnolia.phone.user.User;
import com.alnolia.phone.user.UserManager;
import com.alnolia.phone.widget.CommonEmptyView;
import com.alnolia.phone.widget.xlistview.XListView;
import com.umeng.analytics.MobclickAgent;
import com.quavelio.kankan.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 评论
 */
public class CommentFragment extends CustomActionBarFragment implements
		View.OnClickListener {
	/** 评论根视图 */
	private View rootView;
	/** 评论列表 */
	private ListView listView;
	/** 评论列表头视图 */
	private ViewGroup headView;
	/** 评论数头视图 */
	private ViewGroup countHeadView;
	/** 评论条数 */
	private TextView commentCountTitle;
	/** 评论条数 */
	private TextView commentCountText;
	/** 晒一晒 */
	private TextView saySayText;
	/** 评论输入框 */
	private EditText inputComment;
	/** 评论发送按钮 */
	private Button sendButton;
	/** 整个评论 */
	private ScrollView scrollView;
	/** 评论适配器 */
	private CommentAdapter commentAdapter;
	/** 加载中视图 */
	private View loadingMoreView;
	/** 空视图 */
	private CommonEmptyView emptyView;
	/** 底部包含添加评论的视图 */
	private LinearLayout commentBar;
	/**
	 * Set in onAttach and used only by the background load to fetch page 1 of the server comments.
	 */
	private DataProxy dataProxy;
	/** 评论内容 */
	private CommentInfo commentInfo;
	/** 数据加载任务 */
	private CommentLoadTask loadTask;
	/** 加载更多 */
	private CommentLoader pageLoader;
	/** 当前页从1开始 */
	private int currentPage;
	/** 评论对话框 */
	private PopupWindow commentPopup;
	/** 进度条 */
	private ProgressDialog progressDialog;
	/** 当前id */
	private int subjectId;
	/** subject_type */
	private int subjectType;
	/** 评论数据记录dao */
	private CommentRecordDao recordDao;
	/** 保存影片标题 */
	private String title;
	/** 是否是短视频 */
	private boolean isShortVideo = false;

	/**
	 * Cleared by loadNextPage when it sends a page request and set back by the page Handler on
	 * every reply, so scrolling cannot start overlapping requests.
	 */
	private boolean canLoadMore = true;
	/** 上次toast时间 */
	private long lastToastTime = 0L;

	@Override
	public void onAttach (Activity activity) {
		super.onAttach(activity);
		// Fetched here so it exists before onActivityCreated starts the load task that reads it.
		dataProxy = DataProxy.getInstance();
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Missing "id" or "type" arguments read as 0, and the background load then skips the
		// server request, which needs both to be positive.
		subjectId = getArguments().getInt("id");
		subjectType = getArguments().getInt("type");
		title = getArguments().getString("title");
		isShortVideo = getArguments().getBoolean("isShortVideo",
				false);
		// When isShortVideo is set, initViews casts R.id.list to XListView, so the short-video
		// layout must use that class there or the cast throws.
		if (isShortVideo) {
			rootView = inflater.inflate(R.layout.short_video_comment, container,
					false);
		} else {
			rootView = inflater.inflate(R.layout.episode_comment, container, false);
		}
		initViews(rootView);
		return rootView;
	}

	/**
	 * Optional; when null, count changes from rendering and posting are simply not reported.
	 */
	private CommentCountListener countListener;

	public void setCountListener (CommentCountListener countListener) {
		this.countListener = countListener;
	}

	/**
	 * Receives the total comment count, taken from misc.count rather than the array length, and 0
	 * when nothing is shown.
	 */
	public interface CommentCountListener {
		void onCommentCountChanged (int newCount);
	}

	/**
	 * @Description: 初始化视图 void
	 */
	private void initViews (View rootView) {
		// Shown only while a post is in flight; cancelling it with back also calls the activity's
		// onBackPressed instead of only closing the dialog.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("\u6b63\u5728\u53d1\u5e03...");
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel (DialogInterface dialog) {
				getActivity().onBackPressed();
			}
		});
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setIndeterminateDrawable(getResources().getDrawable(
				R.anim.progress_drawable_animation));
		// Both header views are inflated detached; the comment input, send button and scroll view
		// are looked up inside headView rather than the root.
		headView = (ViewGroup) View.inflate(getActivity(),
				R.layout.episode_comment_headview1, null);
		countHeadView = (ViewGroup) View.inflate(getActivity(),
				R.layout.episode_comment_count, null);
		listView = (ListView) rootView.findViewById(R.id.list);
		// For short videos both pull gestures start disabled; onCommentsLoaded turns pull-load on
		// for large lists, and auto-load then reaches loadNextPage through onLoadMore.
		if (isShortVideo) {
			((XListView) listView).setPullLoadEnable(false);
			((XListView) listView).setPullRefreshEnable(false);
			((XListView) listView).setAutoLoadEnable();
			((XListView) listView).setXListViewListener(new XListView.XListViewListener() {
				
				@Override
				public void onLoadMore () {
					loadNextPage();
				}

				// Pull refresh is disabled, so refresh and filter-scroll callbacks do nothing.
				@Override
				public void onRefresh () {
				}

				@Override
				public void onFilterScroll (boolean autoRefresh) {
				}
			});
		}
		commentAdapter = new CommentAdapter(getActivity());
		loadingMoreView = rootView.findViewById(R.id.comment_loading_more_layout);
		inputComment = (EditText) headView.findViewById(R.id.inputComment);
		commentBar = (LinearLayout) rootView.findViewById(R.id.view_comment);
		// The bottom bar's click reaches onClick, which opens the comment popup or sends the user
		// to login.
		commentBar.setOnClickListener(this);
		sendButton = (Button) headView.findViewById(R.id.sendComment);
		scrollView = (ScrollView) headView.findViewById(R.id.scrollView);
		emptyView = (CommonEmptyView) rootView.findViewById(R.id.empty_view);
		commentCountTitle = (TextView) rootView.findViewById(R.id.comment_count);
		commentCountText = (TextView) countHeadView
				.findViewById(R.id.tv_comment_count);
		saySayText = (TextView) countHeadView
				.findViewById(R.id.tv_comment_saysay);
		listView.setAdapter(commentAdapter);
		saySayText.setOnClickListener(this);
	}

	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Short-video mode shows the passed title in the action bar and hides the section label.
		if (isShortVideo) {
			setTitle(title, true);
			getView().setBackgroundResource(R.drawable.app_default_bg);
			View lable = getView().findViewById(R.id.comment_lable);
			lable.setVisibility(View.GONE);
		}
		// Runs after the views exist, since refresh touches emptyView and the load result touches
		// the list.
		refresh();
	}

	@Override
	public void onDestroy () {
		// Releases the page loader and closes the popup so neither outlives the fragment.
		if (pageLoader != null) {
			pageLoader.release();
			pageLoader = null;
		}
		if (commentPopup != null) {
			commentPopup.dismiss();
			commentPopup = null;
		}
		super.onDestroy();
		cancelLoadTask();
	}

	/**
	 * The empty view doubles as the loading indicator until renderComments hides it or swaps in
	 * the empty text.
	 */
	private void refresh () {
		emptyView.setVisibility(View.VISIBLE);
		emptyView.setTopText(R.string.common_bottom_freshing_notice);
		emptyView.setBottomText(null);
		loadComments();
	}

	/**
	 * @Description: 显示评论数据 void
	 * @param commentInfo2
	 */
	private void showComments (CommentInfo commentInfo2) {
		// Once a non-null result is stored here, later loadComments calls do nothing, because they
		// only start a task when commentInfo is null.
		commentInfo = commentInfo2;
		renderComments();
	}

	/**
	 * @Description: 显示空notice void
	 */
	private void showEmptyNotice () {
		if (emptyView != null) {
			emptyView.setVisibility(View.VISIBLE);
			emptyView.setTopText(R.string.detail_comment_top_empty_notice);
			emptyView.setBottomText(R.string.detail_comment_bottom_empty_notice);
			emptyView.showEmptyNotice();
		}
	}

	/**
	 * @Description: 加载评论 void
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void loadComments () {
		if (commentInfo == null) {
			// Cancelling any earlier task first means only the newest task can deliver a result.
			cancelLoadTask();
			loadTask = new CommentLoadTask();
			// 11以下直接execute，11及以上使用THREAD_POOL_EXECUTOR
			if (Build.VERSION.SDK_INT < 11) {
				loadTask.execute();
			} else {
				loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	/**
	 * A cancelled task's onPostExecute result is dropped by onCommentsLoaded, which checks
	 * isCancelled.
	 */
	private void cancelLoadTask () {
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	/**
	 * @Description: 展示评论
	 */
	@SuppressLint("HandlerLeak")
	private void renderComments () {
		int commentCounts = 0;
		// Null info, a null array or an empty array all count as empty; no pageLoader is made in
		// that branch, so loadNextPage stays inert.
		if (commentInfo == null || commentInfo.weibo == null
				|| commentInfo.weibo.length == 0) {
			listView.setVisibility(View.GONE);
			loadingMoreView.setVisibility(View.GONE);
			commentCountTitle.setText(getString(R.string.no_comment));
			if (countListener != null) {
				countListener.onCommentCountChanged(0);
			}
			showEmptyNotice();
		} else {
			listView.setVisibility(View.VISIBLE);
			loadingMoreView.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
			// Copied into a resizable ArrayList, since Arrays.asList alone gives a fixed-size view
			// over the array.
			List<Comment> list = Arrays.asList(commentInfo.weibo);// 将数组转换成集合
			ArrayList<Comment> commentList = new ArrayList<Comment>(list);
			commentAdapter.setComments(commentList);
			commentAdapter.notifyDataSetChanged();
			// The shown total comes from misc, so a result without misc lists its comments but
			// shows 0.
			if (commentInfo.misc != null) {
				commentCounts = commentInfo.misc.count;
			}
			commentCountTitle.setText(String.valueOf(commentCounts));
			if (countListener != null) {
				countListener.onCommentCountChanged(commentCounts);
			}
			// Created on the main thread, so its handleMessage runs on the UI thread; what 0
			// carries a CommentInfo in obj and what 1 is handled as a failed page load.
			Handler ldmHandler = new Handler() {
				@Override
				public void handleMessage (Message msg) {
					loadingMoreView.setVisibility(View.GONE);
					// Reset before the switch so any reply, success or failure, allows the next
					// page request.
					canLoadMore = true;
					switch (msg.what) {
					case 0:
						CommentInfo cmInfo = (CommentInfo) msg.obj;
						// A null reply, missing misc or a zero count is taken as the end of the
						// list rather than an error.
						if (cmInfo != null && cmInfo.misc != null && cmInfo.misc.count > 0) {
							// 添加至评论列表 add comments to comment list
							commentAdapter.addComments(cmInfo.weibo);
							commentAdapter.notifyDataSetChanged();
						} else {
							if (isShortVideo) {
								((XListView) listView).setPullLoadEnable(false);
							}
							loadingMoreView.setVisibility(View.GONE);
							// Jumping to the last page makes later loadNextPage calls take the end
							// branch instead of requesting again.
							currentPage = pageLoader.getPageCount();
							Toast.makeText(getActivity(),
									getResources().getString(
											R.string.channel_has_reached_end),
									Toast.LENGTH_SHORT).show();
						}
						break;
					case 1:
						// 加载失败，恢复上一页码
						currentPage--;
						// The fragment may have detached while the request ran. Example:
						// loadNextPage moved currentPage from 1 to 2; the failure restores 1, so
						// the next scroll asks for page 2 again.
						if (getActivity() != null) {
							Toast.makeText(getActivity(), "\u52a0\u8f7d\u51fa\u9519\uff0c\u8bf7\u91cd\u8bd5",
									Toast.LENGTH_SHORT).show();
						}
						break;
					default:
						break;
					}
				}
			};
			// The loader gets the total count, from which it derives getPageCount, and this
			// Handler to report each page's outcome.
			pageLoader = new CommentLoader(commentCounts, subjectId, subjectType,
					ldmHandler);
			// Page 1 is the one the initial task already displayed.
			currentPage = 1;
		}
	}

	/**
	 * @Description: 加载下一页 void
	 */
	public void loadNextPage () {
		// Does nothing before a non-empty render has created pageLoader, or while a page request
		// is still outstanding.
		if (canLoadMore && pageLoader != null) {
			int maxPages = pageLoader.getPageCount();
			// Example with maxPages 3: currentPage 1 becomes 2 and page 2 is requested; once it
			// reaches 3, further calls take the else branch.
			if (currentPage < maxPages) {
				currentPage++;
				loadingMoreView.setVisibility(View.VISIBLE);
				canLoadMore = false;
				pageLoader.loadPage(currentPage);
			} else {
				if (isShortVideo) {
					((XListView) listView).setPullLoadEnable(false);
				}
				loadingMoreView.setVisibility(View.GONE);
				currentPage = maxPages;
				// 到底提醒最多每5秒一次
				if (System.currentTimeMillis() - lastToastTime > 5000L) {
					// The end notice is limited to one per 5000 ms; lastToastTime starts at 0, so
					// the first one always shows.
					Toast.makeText(
							getActivity(),
							getResources().getString(
									R.string.channel_has_reached_end),
							Toast.LENGTH_SHORT).show();
					lastToastTime = System.currentTimeMillis();
				}
			}
		}
	}

	private class CommentLoadTask extends AsyncTask<Void, Void, CommentInfo> {
		User user;

		@Override
		protected void onPreExecute () {
			// The user is read on the UI thread before the background step; it stays null when
			// UserManager is released or nobody is logged in.
			if (!UserManager.isReleased())
				user = UserManager.getInstance().getUser();
		}

		@Override
		protected CommentInfo doInBackground (Void... params) {
			return loadInBackground(params);
		}

		@Override
		protected void onPostExecute (CommentInfo result) {
			onCommentsLoaded(result);
		}

		protected CommentInfo loadInBackground (Void... params) {
			CommentInfo info = null;
			if (!isCancelled()) {
				// Without a positive id and type no server request is made, and only local records
				// can fill the result.
				if (subjectId > 0 && subjectType > 0) {
					info = dataProxy.getMovieCommentData(subjectId, subjectType, 1);
				} else {
					info = null;
				}
				if (recordDao == null) {
					recordDao = new CommentRecordDao();
				}
				// 1000 × 60 × 60 × 24 = 86,400,000 ms, so only records created within the last 24
				// hours match.
				long createdAt = System.currentTimeMillis() - 1000L * 60 * 60 * 24;
				// Builds a where clause by plain concatenation, e.g. subject 42 at time T gives
				// subject_id=42 and userid='<id>' and created_at>T−86400000.
				StringBuilder sb = new StringBuilder();
				sb.append("subject_id=");
				sb.append(subjectId);
				sb.append(" and userid='");
				// With no logged-in user the query matches a fixed literal userid instead.
				if (user == null) {
					sb.append("00000");
				} else {
					sb.append(user.id);
				}
				sb.append("' and created_at>");
				sb.append(createdAt);
				// Sorted newest first, so the most recent local comment ends up at the top of the
				// list.
				List<CommentRecord> records = recordDao.find(sb.toString(), null,
						null, null, "created_at desc");
				if (records != null && records.size() > 0) {
					// 本地评论排在线上评论之前
					if (info != null && info.weibo != null) {
						// The total is raised by the local records: 30 from the server plus 2
						// local gives 32.
						if (info.misc != null) {
							info.misc.count += records.size();
						}
						// Each record becomes a Comment with status 1, a "yyyy-MM-dd HH:mm:ss"
						// time and its numeric subject_id turned into a string.
						Comment[] comments = new Comment[records.size()];
						SimpleDateFormat dateFormat = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						for (int i = 0; i < records.size(); i++) {
							CommentRecord record = records.get(i);
							UserInfo userInfo = new UserInfo();

							comments[i] = new Comment();
							comments[i].content = record.content;
							comments[i].pub_time = dateFormat.format(record.createdAt);
							comments[i].status = 1;
							comments[i].subject_id = "" + record.subject_id;
							comments[i].subject_type = record.subject_type;
							comments[i].userid = record.userid;
							comments[i].userinfo = userInfo;

							userInfo.nickname = record.nickname;
							userInfo.userid = record.userid;
						}
						// Local comments go first, then server ones: 2 local plus 10 server gives
						// 12 entries with the local pair at indexes 0 and 1.
						List<Comment> commentList = new ArrayList<Comment>();
						commentList.addAll(Arrays.asList(comments));
						commentList.addAll(Arrays.asList(info.weibo));
						Comment[] totalComments = new Comment[commentList.size()];
						commentList.toArray(totalComments);
						info.weibo = totalComments;
					} else {
						// create
						info = new CommentInfo();
						CommentInfo.AllInfo allInfo = new CommentInfo.AllInfo();
						allInfo.count = records.size();
						info.misc = allInfo;

						Comment[] comments = new Comment[records.size()];
						info.weibo = comments;
						SimpleDateFormat dateFormat = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						for (int i = 0; i < records.size(); i++) {
							CommentRecord record = records.get(i);
							UserInfo userInfo = new UserInfo();

							comments[i] = new Comment();
							comments[i].content = record.content;
							comments[i].pub_time = dateFormat.format(record.createdAt);
							comments[i].status = 1;
							comments[i].subject_id = "" + record.subject_id;
							comments[i].subject_type = record.subject_type;
							comments[i].userid = record.userid;
							comments[i].userinfo = userInfo;

							userInfo.nickname = record.nickname;
							userInfo.userid = record.userid;
						}
					}
				}
			}
			// Null when the task was cancelled before starting, or when there was no server data
			// and no recent local record.
			return info;
		}

		protected void onCommentsLoaded (CommentInfo comments) {
			if (!isCancelled()) {
				showComments(comments);
				// Pull-load is switched on only for totals above 10: 11 enables it, 10 leaves it
				// off.
				if (isShortVideo && comments != null && comments.misc != null
						&& comments.misc.count > 10) {
					((XListView) listView).setPullLoadEnable(true);
				}
			}
		}
	}

	@Override
	public void onClick (View v) {
		switch (v.getId()) {
		case R.id.view_comment:
			// A logged-in user gets the lazily built popup at the bottom and the soft keyboard;
			// anyone else gets a toast and the login screen.
			if (UserManager.getInstance().getUser() != null) {
				showCommentDialog();
				commentPopup.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
				InputMethodManager m = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);

				m.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			} else {
				Toast.makeText(getActivity(), "\u8bf7\u5148\u767b\u5f55", Toast.LENGTH_SHORT).show();
				Intent login = new Intent(getActivity(), FragmentActivity.class);
				login.putExtra("intent_fragment_name",
						LoginFragment.class.getName());
				getActivity().startActivity(login);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * @Description: 发布评论
	 */
	public void postComment (final String content) {
		// Assumes a logged-in user; sendComment checks this before calling. The same user supplies
		// the upload fields and the later local record.
		final User user = UserManager.getInstance().getUser();
		final CommentUploadInfo uploadInfo = new CommentUploadInfo();
		uploadInfo.content = content;
		uploadInfo.subject_id = subjectId;
		// The subject type sent is chosen from MovieType.isShortVideo(subjectType), not from the
		// isShortVideo argument.
		if (MovieType.isShortVideo(subjectType)) {
			uploadInfo.subject_type = "video";
		} else {
			uploadInfo.subject_type = "movie";
		}
		uploadInfo.subject_title = title;
		uploadInfo.sessionid = user.sessionId;
		uploadInfo.userid = user.id;
		// When the first load was empty, renderComments made no loader, so a no-argument one is
		// created just to post.
		if (pageLoader == null) {
			pageLoader = new CommentLoader();
		}
		pageLoader.postComment(uploadInfo, new CommentLoader.PostCallback() {
			@Override
			public void onStart () {
				progressDialog.show();
			}

			@Override
			public void onResult (CommentReponseInfo resInfo) {
				// The dialog is closed before any status handling, so it never stays up after a
				// reply.
				progressDialog.dismiss();
				if (resInfo != null) {
					switch (resInfo.status) {
					case 200:
						// 评论发送成功
						commentAdapter.addComment(content, UserManager.getInstance()
								.getUser().nickName, "\u521a\u521a");
						commentAdapter.notifyDataSetChanged();
						// The count only changes when a load result is held: misc.count 5 becomes
						// 6; otherwise the title keeps its old text.
						if (commentInfo != null) {
							if (commentInfo.misc != null) {
								commentInfo.misc.count = commentInfo.misc.count + 1;
							}
							commentCountTitle
									.setText(String
											.valueOf((commentInfo.misc == null) ? 0
													: commentInfo.misc.count));
							if (countListener != null) {
								countListener
										.onCommentCountChanged((commentInfo.misc == null) ? 0
												: commentInfo.misc.count);
							}
						}
						// Shows the list even if it was hidden as empty before this post.
						listView.setVisibility(View.VISIBLE);
						emptyView.setVisibility(View.GONE);
						Toast.makeText(getActivity(), "\u8bc4\u8bba\u6210\u529f", Toast.LENGTH_SHORT)
								.show();
						if (recordDao == null) {
							recordDao = new CommentRecordDao();
						}
						// Storing the posted comment lets the next CommentLoadTask within 24 hours
						// put it in front of the server results.
						CommentRecord record = new CommentRecord();
						record.content = uploadInfo.content;
						record.nickname = user.nickName;
						record.subject_id = uploadInfo.subject_id;
						record.subject_type = uploadInfo.subject_type;
						record.userid = user.id;
						recordDao.insert(record);
						// 短视频评论统计
						if (isShortVideo) {
							// One analytics event per successful post, named by the fragment's
							// mode.
							MobclickAgent.onEvent(getActivity(),
									"shortVideoCommentCount");
						}
						// 电影评论统计
						else {
							MobclickAgent
									.onEvent(getActivity(), "movieCommentCount");
						}
						break;
					// Statuses 405, 406 and 201 each get their own toast; any other status, or a
					// null response, gets the generic failure toast.
					case 405:
						Toast.makeText(getActivity(), "\u8d85\u51fa\u53d1\u5e16\u6570\u91cf\u9650\u5236",
								Toast.LENGTH_SHORT).show();
						break;
					case 406:
						Toast.makeText(getActivity(), "\u8bc4\u8bba\u5185\u5bb9\u91cd\u590d",
								Toast.LENGTH_SHORT).show();
						break;
					case 201:
						Toast.makeText(getActivity(), "\u8bc4\u8bba\u5185\u5bb9\u4e3a\u7a7a",
								Toast.LENGTH_SHORT).show();
						break;
					default:
						Toast.makeText(getActivity(), "\u8bc4\u8bba\u5931\u8d25", Toast.LENGTH_SHORT)
								.show();
						break;
					}
				} else {
					Toast.makeText(getActivity(), "\u8bc4\u8bba\u5931\u8d25", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * @Description: 显示评论对话框
	 */
	private void showCommentDialog () {
		// Built once and reused on every open; it is only dismissed for good in onDestroy.
		if (commentPopup == null) {
			final View commentDialog = getLayoutInflater(null).inflate(
					R.layout.comment_dialog, null);
			commentDialog.findViewById(R.id.button_comment).setOnClickListener(
					this);
			commentPopup = new PopupWindow(commentDialog,
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Focusable so the popup's EditText receives keyboard input; ADJUST_RESIZE lets the
			// window resize for the keyboard.
			commentPopup.setFocusable(true);
			commentPopup.setBackgroundDrawable(new BitmapDrawable());
			commentPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			final EditText contentInput = (EditText) commentDialog
					.findViewById(R.id.edit_comment_content);
			final Button submitButton = (Button) commentDialog
					.findViewById(R.id.button_comment);
			contentInput.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged (CharSequence s, int start, int before,
						int count) {
				}

				@Override
				public void beforeTextChanged (CharSequence s, int start, int count,
						int after) {
				}

				@Override
				public void afterTextChanged (Editable s) {
					// Submit is enabled for any non-empty text, including only spaces; the click
					// handler trims and rejects those.
					if (contentInput.getText().length() > 0) {
						submitButton.setEnabled(true);
					} else {
						submitButton.setEnabled(false);
					}
					/** 输入评论内容达到500 */
					if (contentInput.getText().length() == 500) {
						// The toast fires only when the length is exactly 500, i.e. when the 500th
						// character is typed.
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run () {
								Toast.makeText(getActivity(), "\u8bc4\u8bba\u5df2\u8fbe\u4e0a\u9650\uff0c\u4e0d\u53ef\u8d85\u8fc7500\u5b57\u7b26",
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			});
			submitButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick (View v) {
					// After a non-empty comment is passed to sendComment, the input is cleared and
					// the popup closed whatever that call then does.
					String content = contentInput.getText().toString().trim();
					if (content.length() > 0) {
						sendComment(content);
						contentInput.setText("");
						commentPopup.dismiss();
					} else {
						Toast.makeText(getActivity(), "\u8bf7\u8f93\u5165\u8bc4\u8bba\u5185\u5bb9", Toast.LENGTH_SHORT)
								.show();
					}
				}
			});
		}
	}

	/**
	 * @Description: 发送评论 void
	 * @param content
	 */
	private void sendComment (String content) {
		// Network, login and non-empty content are checked in that order, each failure ending in
		// its own toast, and the login case opens the same screen as onClick.
		if (NetworkStateManager.getInstance().isNetworkAvailable()) {
			if (UserManager.getInstance().getUser() != null) {
				if (content.length() > 0) {
					postComment(content);
				} else {
					Toast.makeText(getActivity(), "\u8bf7\u8f93\u5165\u8bc4\u8bba\u5185\u5bb9", Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(getActivity(), "\u8bf7\u5148\u767b\u5f55", Toast.LENGTH_SHORT).show();
				Intent login = new Intent(getActivity(), FragmentActivity.class);
				login.putExtra("intent_fragment_name",
						LoginFragment.class.getName());
				getActivity().startActivity(login);
			}
		} else {
			Toast.makeText(getActivity(), "\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5", Toast.LENGTH_SHORT).show();
		}
	}
}
