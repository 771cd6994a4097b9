package voice.decoder;

/**
 * 通知开始采集和采集结束的监听器
 */
public interface RecordListener {
    /** 开始采集时的回调方法*/
    void onStartRecord();
    /** 结束采集时的回调方法*/
    void onStopRecord();
}
