/*
 * Runs advertisement statistics HTTP reporting on one background looper thread, which belongs to a
 * started Android service. Each static entry point packs a request into a Message and posts it to
 * the shared handler. what 1 flushes pending reports, 2 sends a bare statistics URL and 3 reports
 * one advertisement item. StatisticsHandler then calls AdHttpSender on that thread, so callers
 * never wait on network work. handlerThread, looper and handler are static and assigned only in
 * onCreate, so the service must be started and created before any send call. Once onDestroy quits
 * the looper, the thread ends and later sends are dropped with a log line.
 */
package com.alnolia.phone.advertisement.view;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alnolia.phone.advertisement.util.DownloadAdvertisementTask.REQEUST_TYPE;
import com.alnolia.phone.advertisement.util.AdHttpSender;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.data.advertisement.Advertisement;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * 进行广告统计请求的服务。
 */
public class AdStatisticsService extends Service {

  /**
   * Shared by the service instance and the static senders; every sender checks isAlive on it
   * before posting.
   */
  private static HandlerThread handlerThread;
  private static volatile Looper looper;
  /**
   * Volatile because onCreate writes it on the main thread, while the static senders may read it
   * from any calling thread.
   */
  private static volatile StatisticsHandler handler;
  /**
   * Bundle keys; the handler reads advertisementKey, requestTypeKey, adItemIdKey and
   * adStatisticsUrlKey to rebuild each request.
   */
  public static String advertisementKey = "advertisement";
  public static String requestTypeKey = "request_type";
  public static String adItemIdKey = "ad_item_id";
  public static String finishReportKey = "finish_report";
  public static String downFlashAdKey = "down_flash_ad";
  public static String isReportUrlQuicklyKey = "is_report_url_quickly";
  public static String adStatisticsUrlKey = "ad_statistics_url";

  @Override
  public IBinder onBind(Intent intent) {
    // Binding is refused; the service is used only in started mode through startService and
    // stopService.
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // The thread is started before getLooper is called, because getLooper waits until the running
    // thread has prepared its looper.
    handlerThread = new HandlerThread("DownloadService");
    handlerThread.start();
    looper = handlerThread.getLooper();
    handler = new StatisticsHandler(looper);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // quit stops the loop and discards queued messages, so the thread exits and later isAlive
    // checks fail.
    looper.quit();
  }

  /**
   * Uses the application context, so no Activity is needed to start the service; an analytics
   * event counts each start.
   */
  public static void startStatisticsService() {
    Intent service = new Intent(PhoneKankanApplication.appContext, AdStatisticsService.class);
    PhoneKankanApplication.appContext.startService(service);
    MobclickAgent.onEvent(PhoneKankanApplication.appContext, "AdStatServiceInitCount");
  }

  public static void stopStatisticsService() {
    Intent service = new Intent(PhoneKankanApplication.appContext, AdStatisticsService.class);
    PhoneKankanApplication.appContext.stopService(service);
    MobclickAgent.onEvent(PhoneKankanApplication.appContext, "AdStatServiceUnInitCount");
  }

  public static void sendAdStatisticsRequest(REQEUST_TYPE requestType, Advertisement advertisement,
      int currentAdIndex) {
    // When the worker thread has ended, for example after stopStatisticsService, the request is
    // dropped rather than queued.
    if (!(handlerThread.isAlive())) {
      Log.e("AdStatisticsService", "sendAdStatisticsRequest, but tread is not alive now.");
      HashMap<String, String> map = new HashMap<String, String>();
      map.put("threadIsAlive", "false");
      MobclickAgent.onEvent(
          PhoneKankanApplication.appContext, "AdStatSendReq1Count");
      return;
    }
    Message msg = handler.obtainMessage();
    // what 3 selects the per-item branch in StatisticsHandler, which reads the type, the
    // advertisement and the index back from this Bundle.
    msg.what = 3;
    Bundle bundle = new Bundle();
    bundle.putSerializable(requestTypeKey, requestType);
    bundle.putSerializable(advertisementKey, advertisement);
    bundle.putInt(adItemIdKey, currentAdIndex);
    msg.setData(bundle);
    handler.sendMessage(msg);
    HashMap<String, String> map = new HashMap<String, String>();
    map.put("threadIsAlive", "true");
    MobclickAgent.onEvent(
        PhoneKankanApplication.appContext, "AdStatSendReq1Count");
  }

  public static void sendAdStatisticsUrlRequest(String adStatisticsUrl) {
    // A null or empty URL is ignored before any thread check or analytics event.
    if (TextUtils.isEmpty(adStatisticsUrl)) {
      return;
    }
    if (!(handlerThread.isAlive())) {
      Log.e("AdStatisticsService", "sendAdStatisticsRequest but tread is not alive now.");
      HashMap<String, String> map = new HashMap<String, String>();
      map.put("threadIsAlive", "false");
      MobclickAgent.onEvent(
          PhoneKankanApplication.appContext, "AdStatSendReq2Count");
      return;
    }
    Message msg = handler.obtainMessage();
    msg.what = 2;
    Bundle bundle = new Bundle();
    bundle.putString(adStatisticsUrlKey, adStatisticsUrl);
    msg.setData(bundle);
    handler.sendMessage(msg);
    HashMap<String, String> map = new HashMap<String, String>();
    map.put("threadIsAlive", "true");
    MobclickAgent.onEvent(
        PhoneKankanApplication.appContext, "AdStatSendReq2Count");
  }

  public static void reportFinish(Context context) {
    if (!(handlerThread.isAlive())) {
      Log.e("AdStatisticsService", "reports but tread is not alive now.");
      HashMap<String, String> map = new HashMap<String, String>();
      map.put("threadIsAlive", "false");
      MobclickAgent.onEvent(
          PhoneKankanApplication.appContext, "AdStatReportCount");
      return;
    }
    Message msg = handler.obtainMessage();
    // what 1 carries no Bundle data; the handler only tells AdHttpSender to flush pending reports.
    msg.what = 1;
    handler.sendMessage(msg);
    HashMap<String, String> map = new HashMap<String, String>();
    map.put("threadIsAlive", "true");
    MobclickAgent.onEvent(
        PhoneKankanApplication.appContext, "AdStatReportCount");
  }

  /**
   * Non-static inner class, so case 3 can call the service's getApplicationContext; every message
   * it handles runs on handlerThread.
   */
  private class StatisticsHandler extends Handler {

    public StatisticsHandler(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      Bundle bundle = msg.getData();
      switch (msg.what) {
        case 1:
          AdHttpSender.flushPending();
          break;
        case 2:
          AdHttpSender.sendPidRequest(bundle.getString(adStatisticsUrlKey));
          break;
        case 3:
          Advertisement advertisement = (Advertisement) bundle.getSerializable(advertisementKey);
          REQEUST_TYPE requestType = (REQEUST_TYPE) bundle.getSerializable(requestTypeKey);
          // getInt returns 0 when the key is absent, so a message without an index reports the
          // first item.
          int currentAdIndex = bundle.getInt(adItemIdKey);
          // A request with no advertisement, no type or an empty items array is dropped silently;
          // otherwise the index is used as given, e.g. index 2 with three items reports items[2].
          if (advertisement != null && requestType != null
              && advertisement.items != null
              && advertisement.items.length > 0) {
            AdHttpSender.sendStatistics(getApplicationContext(), requestType, advertisement.items[currentAdIndex]);
          }
          break;
      }
    }
  }
}
