/*
 * Declares callbacks that a class handling table events implements to receive mouse and action
 * events, each passed together with a target object.
 */
package cn.com.selmetix.filesync.client.ui;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

//代表表格监听接口
public interface JTableAction {
    public void actionMouseClicked(Object target,MouseEvent event);
    public void actionMouseEntered(Object target,MouseEvent event);
    public void actionMouseeExited(Object target,MouseEvent event);
    public void actionMousePressed(Object target,MouseEvent event);
    public void actionMouseReleased(Object target,MouseEvent event);
    public void actionEvent(Object target,ActionEvent event);
}
