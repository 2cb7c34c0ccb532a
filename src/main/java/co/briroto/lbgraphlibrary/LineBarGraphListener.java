package co.briroto.lbgraphlibrary;

import java.util.EventListener;

/**
 * LineBarGraphイベントリスナー<br>
 */
public interface LineBarGraphListener extends EventListener {

    // タッチポジション変更イベント
    void touchPosition(int position);

}
