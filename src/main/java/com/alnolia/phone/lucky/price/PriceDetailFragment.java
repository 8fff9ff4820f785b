/*
 * Shows a lucky-draw screen made of a banner image, a spinning wheel that draws a prize, and three
 * tabs whose content is a child fragment rebuilt on every tab switch. A tap on the draw button
 * runs a LotteryTask in the background. Its callbacks set the drawing flag and disable the button,
 * then spin the wheel to the angle for the returned rank. Only after the spin ends does the screen
 * show either a no-win message or a contact form. The contact form posts a phone or QQ number with
 * the prize id through a second background task, and callbacks check getActivity() because results
 * can arrive after the fragment is detached.
 */
package com.alnolia.phone.lucky.price;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.lucky.price.PriceInfoData;
import com.alnolia.phone.data.lucky.price.PriceLottery;
import com.alnolia.phone.data.lucky.price.PriceReportRes;
import com.alnolia.phone.image.ImageLoaderHelper;
import com.alnolia.phone.settings.SettingDialog;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.quavelio.kankan.R;

/**
 * 幸运抽奖详情：活动图片、转盘抽奖，以及奖品、抽奖步骤、中奖名单三个标签页。
 * 参数 "price_info" 为 {@link PriceInfoData}。
 */
public class PriceDetailFragment extends CustomActionBarFragment implements View.OnClickListener,
        LotteryTask.LotteryCallback {

    /**
     * Tab header ids. A tab's index in this array is the tab number passed to showTab and stored
     * as "price_tab" for the child fragment.
     */
    private static final int[] TAB_IDS = {R.id.price_detail_tab_award, R.id.price_detail_tab_process,
            R.id.price_detail_tab_winners};

    private PriceInfoData priceInfo;
    private ImageView wheelImage;
    private Button lotteryButton;
    private TextView[] tabViews = new TextView[TAB_IDS.length];
    private LotteryTask lotteryTask;
    private Animator rotation;
    /**
     * True from onLotteryStart until the spin ends or an error arrives; while it is set,
     * startLottery ignores further taps.
     */
    private boolean drawing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            priceInfo = (PriceInfoData) args.getSerializable("price_info");
        }
        // Falls back to the shared PriceInfoManager data when no argument was given. The value can
        // still be null, and onActivityCreated then disables the draw button.
        if (priceInfo == null) {
            priceInfo = PriceInfoManager.getInstance().getPriceInfo2();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_price_detail, container, false);
        wheelImage = (ImageView) view.findViewById(R.id.price_detail_wheel);
        lotteryButton = (Button) view.findViewById(R.id.price_detail_lottery_btn);
        lotteryButton.setOnClickListener(this);
        for (int i = 0; i < TAB_IDS.length; i++) {
            tabViews[i] = (TextView) view.findViewById(TAB_IDS[i]);
            tabViews[i].setOnClickListener(this);
        }
        ImageView bannerImage = (ImageView) view.findViewById(R.id.price_detail_banner);
        if (priceInfo != null && !TextUtils.isEmpty(priceInfo.img)) {
            ImageLoaderHelper.getImageLoader().displayImage(priceInfo.img, bannerImage);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With no draw data the button stays disabled; the null check in startLottery is a second
        // guard.
        lotteryButton.setEnabled(priceInfo != null);
        // Opens the first tab each time the activity is created.
        showTab(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle("幸运抽奖", true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the task and removing the animation listeners keeps their callbacks from
        // touching views after destroy.
        if (lotteryTask != null) {
            lotteryTask.cancel(true);
            lotteryTask = null;
        }
        if (rotation != null) {
            rotation.removeAllListeners();
            rotation.cancel();
        }
    }

    private void showTab(int tab) {
        for (int i = 0; i < tabViews.length; i++) {
            tabViews[i].setSelected(i == tab);
        }
        // A new child fragment is built each time and replace swaps out the previous tab.
        // commitAllowingStateLoss avoids an exception when this runs after state has been saved.
        Fragment fragment = new PriceTabContentFragment();
        Bundle args = new Bundle();
        args.putInt("price_tab", tab);
        args.putSerializable("price_data", priceInfo);
        fragment.setArguments(args);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.price_detail_tab_content, fragment).commitAllowingStateLoss();
    }

    @Override
    public void onClick(View v) {
        if (v == lotteryButton) {
            startLottery();
            return;
        }
        // A view matches at most one tab id, so at most one tab is opened per click.
        for (int i = 0; i < TAB_IDS.length; i++) {
            if (v.getId() == TAB_IDS[i]) {
                showTab(i);
            }
        }
    }

    private void startLottery() {
        // Ignores the tap while a draw is in progress or when there is no draw data.
        if (drawing || priceInfo == null) {
            return;
        }
        lotteryTask = new LotteryTask(priceInfo.time, priceInfo.number, this);
        // From Honeycomb on, execute runs tasks one at a time on a shared serial executor, so the
        // thread pool is named so the draw does not wait behind other tasks.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            lotteryTask.execute();
        } else {
            lotteryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onLotteryStart() {
        drawing = true;
        lotteryButton.setEnabled(false);
    }

    @Override
    public void onLotteryError(int errorCode) {
        drawing = false;
        if (getActivity() != null) {
            lotteryButton.setEnabled(true);
            Toast.makeText(getActivity(), "抽奖失败，请检查网络后重试", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onLotteryResult(final PriceLottery result) {
        // Nothing is spun once the fragment has no activity.
        if (getActivity() == null) {
            return;
        }
        // 转盘停在该奖品等级对应的格子上
        float angle = PriceAnimator.getRotationAngle(PriceRankMap.getSlots(result.rank));
        // The wheel turns from 0 to the computed angle. The listener clears drawing, re-enables
        // the button and shows the result only when the animation ends, so the outcome appears
        // after the wheel stops.
        rotation = PriceAnimator.startRotation(wheelImage, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                drawing = false;
                if (getActivity() != null) {
                    lotteryButton.setEnabled(true);
                    showLotteryResult(result);
                }
            }
        }, 0f, angle);
        rotation.start();
    }

    private void showLotteryResult(final PriceLottery result) {
        // A rank of 0 or below means no prize. The server's info text is shown, or a default
        // message when that text is empty, and the contact form is skipped.
        if (result.rank <= 0) {
            String message = TextUtils.isEmpty(result.info) ? "很遗憾，这次没有中奖" : result.info;
            new SettingDialog.Builder(getActivity()).setMessage(message)
                    .setPositiveButton(R.string.ok, null).create().show();
            return;
        }
        // 中奖后填写手机号或QQ号用于领奖
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.price_report_dialog, null);
        final EditText phoneInput = (EditText) view.findViewById(R.id.price_report_phone);
        final EditText qqInput = (EditText) view.findViewById(R.id.price_report_qq);
        ((TextView) view.findViewById(R.id.price_report_award)).setText("恭喜您获得：" + result.award);
        SettingDialog dialog = new SettingDialog.Builder(getActivity()).setTitle("恭喜中奖")
                .setContentView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String phone = phoneInput.getText().toString().trim();
                        String qq = qqInput.getText().toString().trim();
                        // Either contact field is enough. When both are empty a toast is shown and
                        // the dialog is not dismissed.
                        if (TextUtils.isEmpty(phone) && TextUtils.isEmpty(qq)) {
                            Toast.makeText(getActivity(), "请填写手机号或QQ号", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        dialog.dismiss();
                        // The dialog closes first; submission then runs in the background without
                        // holding the dialog open.
                        reportPrice(result.prizeid, phone, qq);
                    }
                })
                .setNegativeButton(R.string.cancel, null).create();
        // 未填写联系方式时保持对话框打开
        dialog.setKeepOpen(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void reportPrice(final String prizeId, final String phone, final String qq) {
        // Read on the main thread before the task starts, so the background call uses this value.
        final int reportType = priceInfo.number;
        AsyncTask<Void, Void, PriceReportRes> task = new AsyncTask<Void, Void, PriceReportRes>() {
            @Override
            protected PriceReportRes doInBackground(Void... params) {
                return DataProxy.getInstance().reportPriceInfo(prizeId, phone, qq, reportType);
            }

            @Override
            protected void onPostExecute(PriceReportRes result) {
                if (getActivity() == null) {
                    return;
                }
                // A code of 0 means the report was accepted. Otherwise the server's info is shown,
                // or a generic retry message when there is no response or no info.
                if (result != null && result.code == 0) {
                    Toast.makeText(getActivity(), "信息已提交，请等待工作人员联系", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), result != null && !TextUtils.isEmpty(result.info)
                            ? result.info : "提交失败，请重试", Toast.LENGTH_SHORT).show();
                }
            }
        };
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            task.execute();
        } else {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
