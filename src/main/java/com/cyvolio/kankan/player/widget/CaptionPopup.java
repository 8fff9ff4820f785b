/*
 * Shows a popup list of caption records and loads whichever one the user taps. show3 takes the
 * caller's list, settles which record is selected and hands a copy to CaptionListAdapter. Both
 * lists hold the same record objects in the same order, so a list position indexes either one. A
 * tap or a reload button starts a CaptionLoadTask. Its callback, built by callbackFor, stamps
 * reportingRecord and then runs the shared captionCallback, which rewrites the
 * isSelected/isDownloaded flags, saves them through CaptionListRecordDao, refreshes the rows,
 * shows a toast and tells the OnCaptionActionListener.
 */
package com.cyvolio.kankan.player.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.data.local.CaptionListRecord;
import com.alnolia.data.local.CaptionListRecordDao;
import com.quavelio.kankan.R;
import com.cyvolio.kankan.player.caption.CaptionLoadTask;
import com.cyvolio.kankan.player.caption.CaptionState;
import com.cyvolio.kankan.player.core.KankanControllerViewLarge;

import java.util.ArrayList;
import java.util.List;

public class CaptionPopup implements View.OnTouchListener, AdapterView.OnItemClickListener,
        PopupWindow.OnDismissListener {

    private Context context;

    /**
     * Record drawn highlighted in the list. show3 sets it, and so do the success and
     * close-captions results; updateTitleColor matches it to rows by sname.
     */
    protected CaptionListRecord selectedRecord;

    private PopupWindow popupWindow;

    private ListView listView;
    private View popupView;

    private CaptionListAdapter adapter;
    private CaptionListRecordDao recordDao;

    /**
     * The list passed to show3, kept without copying. onItemClick and the state callback read it
     * by position, and getRecords returns it, so callers see the flag changes made here.
     */
    private List<CaptionListRecord> records;

    /**
     * Only the most recently started load is kept here; each tap or reload replaces it.
     */
    private CaptionLoadTask captionTask;

    /**
     * A callbackFor wrapper writes this immediately before it delegates, so captionCallback can
     * tell which record's task is reporting without taking a parameter.
     */
    private CaptionListRecord reportingRecord;

    /**
     * True from show3 until onDismiss, so isShowing follows the window's own dismissal rather than
     * calls to dismiss.
     */
    private boolean showing = false;

    private OnCaptionActionListener listener;

    /**
     * Shared handler for the result of every load task; it reads reportingRecord instead of taking
     * a record argument.
     */
    private KankanControllerViewLarge.CaptionStateListener captionCallback = new KankanControllerViewLarge.CaptionStateListener() {

        @Override
        public void onCaptionStateChanged(CaptionState state) {
            // Record of the task that reported; each task's own callback sets it before
            // delegating here.
            CaptionListRecord res = reportingRecord;
            // On success every record in the list is first deselected and saved, so at most the
            // reporting record ends up with isSelected 1.
            if (state == CaptionState.Download_Success) {
                for (int i = 0; i < records.size(); i++) {
                    CaptionListRecord curDtl = records.get(i);
                    if (curDtl != null) {
                        curDtl.isSelected = 0;
                        recordDao.update(curDtl);
                    }
                }
                selectedRecord = res;
                // Only records with an scid get their downloading spinners cleared, are flagged
                // downloaded (1) and selected, and are then saved. The listener is told in either
                // case.
                if (selectedRecord.scid != null) {
                    adapter.clearDownloading();
                    selectedRecord.isDownloaded = 1;
                    selectedRecord.isSelected = 1;
                    recordDao.update(selectedRecord);
                }

                Toast.makeText(context, "加载字幕成功", Toast.LENGTH_SHORT).show();
                if (listener != null && selectedRecord != null) {
                    listener.onRecordSelected(selectedRecord);
                }

            } else if (state == CaptionState.Download_Fail) {
                // Failure sets isDownloaded to 2 on the record. getView turns that into the reload
                // button, and updateTitleColor turns it into the orange title.
                if (res.scid != null) {
                    adapter.clearDownloading();
                    res.isDownloaded = 2;
                    recordDao.update(res);
                }

                Toast.makeText(context, "加载字幕失败", Toast.LENGTH_SHORT).show();
            } else if (state == CaptionState.Close_Captions) {
                // Closing captions deselects and saves every record, then flags the reporting
                // record selected in memory only, without saving it, and redraws the rows.
                for (int i = 0; i < records.size(); i++) {
                    CaptionListRecord curDtl = records.get(i);
                    if (curDtl != null) {
                        curDtl.isSelected = 0;
                        recordDao.update(curDtl);
                    }
                }
                selectedRecord = res;
                selectedRecord.isSelected = 1;
                adapter.notifyDataSetChanged();
                Toast.makeText(context, "关闭字幕", Toast.LENGTH_SHORT).show();
            } else if (state == CaptionState.No_FileType) {
                // An unsupported format only stops the spinners and leaves the record's flags
                // unchanged.
                if (res.scid != null) {
                    adapter.clearDownloading();
                }
                Toast.makeText(context, "字幕格式不支持", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onCancel() {
        }
    };

    /**
     * Wraps captionCallback for one record, so each task's result is tied to the record it was
     * started with, even if a later tap has started another task.
     */
    private KankanControllerViewLarge.CaptionStateListener callbackFor(final CaptionListRecord record) {
        return new KankanControllerViewLarge.CaptionStateListener() {
            @Override
            public void onCaptionStateChanged(CaptionState state) {
                reportingRecord = record;
                captionCallback.onCaptionStateChanged(state);
            }

            @Override
            public void onCancel() {
                captionCallback.onCancel();
            }
        };
    }

    public CaptionPopup(Context context) {
        this.context = context;
        initViews();
    }

    /**
     * popupView is inflated once here and reused by every show3 call; the DAO created here serves
     * all later updates.
     */
    private void initViews() {
        popupView = LayoutInflater.from(context).inflate(
                R.layout.kankan_player_caption_popup_view, null);
        listView = (ListView) popupView.findViewById(R.id.lv_caption);
        listView.setOnItemClickListener(this);
        adapter = new CaptionListAdapter();
        listView.setAdapter(adapter);

        recordDao = new CaptionListRecordDao();
    }

    public List<CaptionListRecord> getRecords() {
        return records;
    }

    public void clearRecords() {
        if (records != null) {
            records.clear();
        }
    }

    /**
     * Precondition: records must not be null, since replaceRecords copies it with addAll. The
     * window is created on the first call and reused after that; its settings and width are
     * applied again on each call.
     */
    public void show3(View parent, List<CaptionListRecord> records, int x,
            int y, int width) {
        if (popupWindow == null) {
            popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        popupWindow.setBackgroundDrawable((context.getResources()
                .getDrawable(R.drawable.player_controller_window_bg)));
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchInterceptor(this);
        popupWindow.setOnDismissListener(this);

        this.records = records;

        if (records != null && records.size() > 0) {
            boolean hadSelectedItem = false;
            // The loop does not stop at the first match, so the last record with isSelected 1
            // wins; for flags 0, 1, 1 the third record is chosen.
            for (CaptionListRecord record : records) {
                if (record.isSelected == 1) {
                    selectedRecord = record;
                    hadSelectedItem = true;
                }
            }
            // When no record is flagged, the first one is selected in memory only; nothing is
            // saved to the DAO here.
            if (!hadSelectedItem) {
                selectedRecord = records.get(0);
                selectedRecord.isSelected = 1;
            }
        }

        adapter.replaceRecords(records);

        popupWindow.setWidth(width);
        popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, x, y);
        showing = true;
    }

    /**
     * Precondition: show3 must have run, because the window is only created there.
     */
    public void dismiss() {
        popupWindow.dismiss();
    }

    public boolean isShowing() {
        return showing;
    }

    public void setListener(OnCaptionActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Taps are ignored until a listener is set. Only records with an scid show a spinner, but
        // a load task starts for any non-null record.
        if (listener != null) {
            CaptionListRecord record = records.get(position);
            if (record != null) {
                if (record.scid != null) {
                    adapter.markDownloading(position);
                }
                captionTask = new CaptionLoadTask(context, record,
                        callbackFor(record));
                captionTask.execute();
            }
        }
    }

    /**
     * Outside touches are reported as handled, so they go no further; every other event is passed
     * on.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            // 拦截弹窗外部的触摸事件
            return true;
        }
        return false;
    }

    /**
     * Runs for any dismissal, whether from dismiss or from the window itself, and clears the
     * showing flag before telling the listener.
     */
    @Override
    public void onDismiss() {
        showing = false;
        if (listener != null) {
            listener.onClosed();
        }
    }

    /**
     * Holds its own copy of the list from replaceRecords. markDownloading and clearDownloading
     * change the isDownloading flag on the shared record objects and then redraw.
     */
    class CaptionListAdapter extends BaseAdapter {
        ArrayList<CaptionListRecord> records;

        public CaptionListAdapter() {
            records = new ArrayList<CaptionListRecord>();
        }

        public void replaceRecords(List<CaptionListRecord> records) {
            this.records.clear();
            this.records.addAll(records);
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.records == null ? 0 : this.records.size();
        }

        @Override
        public Object getItem(int position) {
            return getRecord(position);
        }

        public CaptionListRecord getRecord(int position) {
            return this.records.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled row when one is given, so every field below is set again for each
         * record, including the reload click target.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parant) {
            CaptionItemView view = (CaptionItemView) convertView;

            if (view == null) {
                view = new CaptionItemView(context);
            }
            CaptionListRecord record = getRecord(position);
            if (record != null) {
                view.setTitle(record.sname);
                view.setProgressVisible(record.isDownloading);

                view.updateTitleColor(record);
                view.setReloadVisible(record.isDownloaded == 2); // 重载按钮

                view.setReloadClickListener(record);
            }
            return view;
        }

        public void markDownloading(int position) {
            records.get(position).isDownloading = true;
            notifyDataSetChanged();
        }

        public void clearDownloading() {
            for (int i = 0; i < records.size(); i++) {
                records.get(i).isDownloading = false;
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Inner row view that reads the popup's selectedRecord for highlighting and stores reload
     * tasks in the popup's captionTask.
     */
    class CaptionItemView extends RelativeLayout {

        private RelativeLayout itemLayout;
        private TextView titleView;
        private ProgressBar progressBar;
        private LinearLayout reloadLayout;

        public CaptionItemView(Context context) {
            super(context);
            initViews(context);
        }

        private void initViews(Context context) {
            LayoutInflater.from(context).inflate(
                    R.layout.kankan_player_caption_item_view, this);
            itemLayout = (RelativeLayout) findViewById(R.id.player_caption_item_view_rl);
            titleView = (TextView) findViewById(R.id.title);
            progressBar = (ProgressBar) findViewById(R.id.progressBar);
            reloadLayout = (LinearLayout) findViewById(R.id.reloadll);
        }

        /**
         * Failed records (isDownloaded 2) are orange whatever the selection. Otherwise a row is
         * highlighted when its sname equals the selected record's sname, so rows are matched by
         * name, not by object.
         */
        @SuppressLint("ResourceAsColor")
        public void updateTitleColor(CaptionListRecord val) {
            if (val.isDownloaded == 2) {
                titleView.setTextColor(Color.parseColor("#ff995b"));// 文字变色
            } else if (selectedRecord != null
                    && val.sname.equals(selectedRecord.sname)) {
                titleView.setSelected(true);
                titleView.setTextColor(Color.parseColor("#23a0f0"));
            } else {
                titleView.setSelected(false);
                titleView.setTextColor(Color.parseColor("#ffffff"));
            }
        }

        public void setTitle(String title) {
            titleView.setText(title);
        }

        public void setProgressVisible(boolean isVisible) {
            progressBar.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        }

        public void setReloadVisible(boolean isVisible) {
            reloadLayout.setVisibility(isVisible ? View.VISIBLE
                    : View.INVISIBLE);
        }

        /**
         * A reload starts a new task for this row's record. Unlike onItemClick, it does not mark
         * the record downloading and does not check whether a listener is set.
         */
        public void setReloadClickListener(final CaptionListRecord val) {
            reloadLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    captionTask = new CaptionLoadTask(context, val, callbackFor(val));
                    captionTask.execute();
                }
            });
        }
    }

    public interface OnCaptionActionListener {
        void onRecordSelected(CaptionListRecord record);

        void onClosed();
    }
}
