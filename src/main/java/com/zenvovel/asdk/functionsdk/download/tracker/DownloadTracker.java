/*
 * Reports download box events to the tracker plugin system. Each method builds an EventData whose
 * two constructor arguments are the same DEvent.Type value. Where an info is given, it attaches
 * that DEventInfo's parameter map, then hands the event to TrackerPluginManager and logs it under
 * TAG. Callers pick the method that matches the step: list shown, click, download start and
 * finish, install, and app open.
 */
package com.zenvovel.asdk.functionsdk.download.tracker;

import android.util.Log;

import com.zenvovel.asdk.trackersdk.framework.TrackerPluginManager;
import com.zenvovel.asdk.trackersdk.framework.entity.EventData;

public class DownloadTracker {

    private static final String TAG = "ASDK.FD.DT";

    /**
     * Sends no parameters, so the event carries only its type.
     */
    public static void onShowRecommendationList(){
        EventData eventData = new EventData(DEvent.Type.SHOW_RECOMMENDATION_LIST,DEvent.Type.SHOW_RECOMMENDATION_LIST);
        TrackerPluginManager.getInstance().onEvent(eventData);
        Log.d(TAG,"onShowRecommendationList");
    }

    /**
     * A null dEventInfo throws a NullPointerException before anything is sent; the map is built
     * twice, once for the event and once for the log line.
     */
    public static void onClickDownload(DEventInfo dEventInfo){
        EventData eventData = new EventData(DEvent.Type.CLICK_DOWNLOAD,DEvent.Type.CLICK_DOWNLOAD);
        eventData.setEventParams(dEventInfo.getEventParams());
        TrackerPluginManager.getInstance().onEvent(eventData);
        Log.d(TAG,"onClickDownload:" + dEventInfo.printEventParams());
    }

    public static void onStartDownload(DEventInfo dEventInfo){
        EventData eventData = new EventData(DEvent.Type.START_DOWNLOAD,DEvent.Type.START_DOWNLOAD);
        eventData.setEventParams(dEventInfo.getEventParams());
        TrackerPluginManager.getInstance().onEvent(eventData);
        Log.d(TAG,"onStartDownload:" + dEventInfo.printEventParams());
    }

    public static void onFinishDownload(DEventInfo dEventInfo){
        EventData eventData = new EventData(DEvent.Type.FINISH_DOWNLOAD,DEvent.Type.FINISH_DOWNLOAD);
        eventData.setEventParams(dEventInfo.getEventParams());
        TrackerPluginManager.getInstance().onEvent(eventData);
        Log.d(TAG,"onFinishDownload:" + dEventInfo.printEventParams());
    }


    /**
     * Differs from onStartInstall only in the event type, so callers decide which of the two
     * install steps they are reporting.
     */
    public static void onDownloadInstall(DEventInfo dEventInfo){
        EventData eventData = new EventData(DEvent.Type.DOWNLOAD_INSTALL,DEvent.Type.DOWNLOAD_INSTALL);
        eventData.setEventParams(dEventInfo.getEventParams());
        TrackerPluginManager.getInstance().onEvent(eventData);
        Log.d(TAG,"onDownloadInstall:" + dEventInfo.printEventParams());
    }

    public static void onStartInstall(DEventInfo dEventInfo){
        EventData eventData = new EventData(DEvent.Type.START_INSTALL,DEvent.Type.START_INSTALL);
        eventData.setEventParams(dEventInfo.getEventParams());
        TrackerPluginManager.getInstance().onEvent(eventData);
        Log.d(TAG,"onStartInstall:" + dEventInfo.printEventParams());
    }

    public static void onOpenApp(DEventInfo dEventInfo){
        EventData eventData = new EventData(DEvent.Type.OPEN_APP,DEvent.Type.OPEN_APP);
        eventData.setEventParams(dEventInfo.getEventParams());
        TrackerPluginManager.getInstance().onEvent(eventData);
        Log.d(TAG,"onOpenApp:" + dEventInfo.printEventParams());
    }


}
