/*
 * Adapts the Tencent MTA statistics SDK to the LogTrackImpl interface. initLogTrack applies the
 * release reporting setup. startLogTrack stores the context and starts the service. onResume and
 * onPause forward to StatService with that stored context, so startLogTrack must run before them.
 * onStart, onStop and trackAction do nothing.
 */
package com.zalronex.tapplay.tracker;

import android.content.Context;

import com.dorvivia.util.LogTrack;
import com.dorvivia.util.LogTrackImpl;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatReportStrategy;
import com.tencent.stat.StatService;
import com.tencent.stat.common.StatLogger;

import java.util.Map;

public class MTATracker implements LogTrackImpl {

    private  static   StatLogger logger = new StatLogger("MTADemon");

    @Override
    public void initLogTrack(String param)
    {
        // The param string is ignored, and debug mode is always false here, so the INSTANT
        // reporting branch is never taken from this class.
        initMTAConfig(false);
    }

    @Override
    public void startLogTrack(Context ctx)
    {
        // This field is set only here and is read by onResume and onPause.
        mContext = ctx;
        try{
            // The application context is passed rather than the activity. A start failure is
            // logged and swallowed, so the lifecycle calls still run afterward.
            StatService.startStatService(mContext.getApplicationContext(), null, "1.6.2");
        }catch(Exception e){
            logger.error("MTA start failed.");
            logger.error(e);
        }
    }

    @Override
    public void onStart()
    {

    }

    @Override
    public void onResume()
    {
        StatService.onResume(mContext);
    }

    @Override
    public void onPause()
    {
        StatService.onPause(mContext);
    }

    @Override
    public void onStop()
    {

    }

    @Override
    public void trackAction(LogTrack.EnumEvent eventid, Map<String,String> values, String type)
    {

    }

    /**
     * Debug mode reports each event at once. Release mode turns off SDK logging, captures uncaught
     * exceptions and sends data at app launch.
     */
    private void initMTAConfig(boolean isDebugMode){
        logger.d("isDebugMode:" + isDebugMode);
        if(isDebugMode){
            /**
             * 调试模式下，强制修改log上报策略为同步、每次都发送
             */
            StatConfig.setDebugEnable(true);
            //强制同步 http 发送
            StatConfig.setStatSendStrategy(StatReportStrategy.INSTANT);
        }else {
            /**
             * 正常release版使用
             */
            StatConfig.setDebugEnable(false);
            // 根据情况，决定是否开启MTA对app未捕获异常的捕获
            StatConfig.setAutoExceptionCaught(true);
            //设置自定义上报策略
            StatConfig.setStatSendStrategy(StatReportStrategy.APP_LAUNCH);
        }
    }

    private Context mContext;

    private String key;
    private String id;
}
