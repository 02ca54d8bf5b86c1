/*
 * Builds and shows modal dialogs (single-choice list, multi-choice, text input, read-only text,
 * yes/no confirm, loading) and popup menus. Each show...Dialog method gets a sized window from
 * createDialog, blocks cancel by back key and outside touch, finds views through the window's root
 * view, wires buttons to private handlers and ends with showSafely. Handlers that report a result
 * dismiss first; the input dialog does this in ConfirmCallback and CancelCallback after
 * KeyboardUtils hides the keyboard, and ShowListener raises the keyboard once it appears.
 * Multi-choice selection lives in each row's JSON under "selected".
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import com.alibaba.fastjson.JSONObject;
import com.google.android.material.textfield.TextInputLayout;
import com.valretro.juicer.view.JListView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

import app.res2.R;

public class DialogUtils {

    /**
     * Log tag for showSafely's messages.
     */
    private static final String TAG = "s";

    /**
     * 列表对话框
     *
     * @param activity   活动
     * @param title      标题
     * @param rows       行文本
     * @param action     选择后的回调
     * @param wrapHeight 是否包装高度
     */
    public static void showListDialog(Activity activity, String title, String[] rows, boolean wrapHeight, Consumer<Integer> action) {
        Dialog dialog = createDialog(activity, R.layout.dialog_list);

        // 不可回收和点击其它不可取消
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // Every findViewById below goes through this root view, so the dialog_list layout must
        // provide title_text, cancel_button and list_view.
        View dialogLayout = dialog.getWindow().getDecorView().getRootView();

        // 标题
        title = title == null ? activity.getString(R.string.dialog_default_title) : title;
        TextView titleText = dialogLayout.findViewById(R.id.title_text);
        titleText.setText(title);

        // 取消按钮
        dialogLayout.findViewById(R.id.cancel_button).setOnClickListener((v) -> onListCancelClick(dialog, v));

        // 装载数据
        JListView listView = dialogLayout.findViewById(R.id.list_view);

        // 如果包装高度
        if (wrapHeight) {
            // 列表高度
            int y = rows.length * DisplayUtils.dp(activity, 48);
            // The cap is 60% of the activity's decor view height. If DisplayUtils.dp(activity, 48)
            // returns 144 and the decor is 2000 tall, maxY is 1200: 5 rows give 720 and keep that
            // height, while 20 rows give 2880 and are cut to 1200.
            int maxY = (int) (activity.getWindow().getDecorView().getHeight() * 0.6f);
            int height = y > maxY ? maxY : y;

            // 重设高度，不要超过最大高度
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listView.getLayoutParams();
            params.height = height;
            listView.setLayoutParams(params);
        } else {
            // 固定列表高度
            int height = (int) (activity.getWindow().getDecorView().getHeight() * 0.6f);

            // 重设高度
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listView.getLayoutParams();
            // Without wrapHeight the list takes 60% of the decor height whatever the row count,
            // e.g. 1200 for a 2000-tall window even with one row.
            params.height = height;
            listView.setLayoutParams(params);
        }

        // 添加默认数据
        for (String row : rows) {
            JSONObject item = new JSONObject();
            item.put("text", row);

            // Each row's data is a JSONObject whose "text" key holds the row string; the wrap row
            // layout is used only when the height follows the row count.
            listView.addItem(item, wrapHeight ? R.layout.item_dialog_list_wrap : R.layout.item_dialog_list, false);
        }

        // 设置点击监听
        listView.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onRowClick(View view, JSONObject data, int position) {
                // 关闭
                dismiss(dialog);

                // 回调结果
                if (action != null) {
                    // position is the index JListView reports for the clicked row, which lines up
                    // with rows since they were added in order; a null action is allowed and the
                    // dialog still closes.
                    action.accept(position);
                }
            }
        });

        showSafely(dialog);
    }

    /**
     * Shorthand for a list dialog with wrapHeight on, so its height follows the item count up to
     * 60% of the window.
     */
    public static void showItemsDialog(Activity context, String title, String[] items, Consumer<Integer> action) {
        showListDialog(context, title, items, true, action);
    }

    /**
     * 文本输入
     *
     * @param activity   活动
     * @param hint       提示文本
     * @param text       文本
     * @param callback   回调
     */
    public static void showInputDialog(Activity activity, String hint, String text, TextInputCallback callback) {
        // callback must be non-null, since onTextReady and onResult are called on it unchecked.
        // Views and listeners are set and onTextReady runs on the unshown dialog before
        // showSafely, whose show fires ShowListener.
        Dialog dialog = createDialog(activity, R.layout.dialog_input);

        // 不可回收和点击其它不可取消
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        View dialogLayout = dialog.getWindow().getDecorView().getRootView();
        EditText textInput = dialogLayout.findViewById(R.id.input_text);

        // 设置提示文本
        TextInputLayout inputLayout = dialogLayout.findViewById(R.id.input_layout);

        if (hint != null) {
            textInput.setHint(hint);
            // The hint goes on both the EditText and its TextInputLayout; a null hint leaves the
            // layout's own hint untouched.
            inputLayout.setHint(hint);
        }

        if (text != null) {
            textInput.setText(text);
            // Preset text is fully selected so typing replaces it rather than appending.
            textInput.selectAll();
        }

        dialogLayout.findViewById(R.id.confirm_button).setOnClickListener(v -> onInputOk(textInput, activity, dialog, callback, v));
        dialogLayout.findViewById(R.id.cancel_button).setOnClickListener(v -> onInputCancel(activity, dialog, callback, textInput, v));

        // 加载完毕再显示键盘
        dialog.setOnShowListener(new ShowListener(activity, dialog, textInput));

        // 加载完成的回调
        callback.onTextReady(textInput);

        showSafely(dialog);
    }

    private static void onInputOk(EditText text, Activity activity, Dialog dialog, TextInputCallback callback, View v) {
        String value = text.getText().toString();
        // Only a zero-length value is rejected, so whitespace passes; on empty input nothing is
        // reported and the dialog stays open.
        if (value.isEmpty()) {
            return;
        }

        // 隐藏键盘再回调
        KeyboardUtils.hideKeyboard(activity, new ConfirmCallback(dialog, callback, text));
    }

    /**
     * Cancel also reports the field's current text, with ok set to false.
     */
    private static void onInputCancel(Activity activity, Dialog dialog, TextInputCallback callback, EditText text, View v) {
        // 隐藏键盘再回调
        KeyboardUtils.hideKeyboard(activity, new CancelCallback(dialog, callback, text));
    }

    /**
     * 文本内容对话框
     * 文本内容
     *
     * @param text 文本
     */
    public static void showTextDialog(Activity activity, String text) {
        Dialog dialog = createDialog(activity, R.layout.dialog_text);

        // 不可回收和点击其它不可取消
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        View dialogLayout = dialog.getWindow().getDecorView().getRootView();

        // 可滚动
        TextView messageText = dialogLayout.findViewById(R.id.message_text);
        messageText.setMovementMethod(ScrollingMovementMethod.getInstance());
        // The tab is added only to the shown text; the copy button copies the text as passed.
        messageText.setText(text + "\t");

        // 确定
        dialogLayout.findViewById(R.id.confirm_button).setOnClickListener(v -> onTextOkClick(dialog, v));

        // 复制到剪贴板
        dialogLayout.findViewById(R.id.copy_button).setOnClickListener(v -> copyToClipboard(activity, text, v));

        showSafely(dialog);
    }

    private static void onTextOkClick(Dialog dialog, View v) {
        // 直接关闭对话框
        dismiss(dialog);
    }

    /**
     * Copies the original text through FileOpener.copyText and confirms with a short toast in
     * fixed English.
     */
    private static void copyToClipboard(Activity activity, String text, View v) {
        FileOpener.copyText(activity, text);
        Toast.makeText(activity, "copy to clipboard", Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows dialog only when its context, after unwrapping, is an Activity; otherwise it logs and
     * returns. Exceptions from show() are printed and swallowed, so callers get no signal that the
     * dialog did not appear.
     */
    public static void showSafely(Dialog dialog) {
        Context context = dialog.getContext();

        if (context == null) {
            Log.d(TAG, "context为null，无法弹窗1");
            return;
        }

        // A Dialog's context is a theme wrapper around the Activity (an AlertDialog's builder adds
        // another), so it is unwrapped down to the Activity before the check.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }

        // getBaseContext can yield null, which ends the loop without reaching an Activity.
        if (context == null) {
            Log.d(TAG, "context为null，无法弹窗2");
            return;
        }

        if (context instanceof Activity) {
            try {
                dialog.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // Reached when the chain ends in a non-Activity context, such as an application
            // context.
            Log.d(TAG, "context不是activity，无法弹窗");
        }
    }

    /**
     * Result contract for showInputDialog: onTextReady is an optional hook that receives the field
     * before the dialog shows; onResult gets ok true from confirm and false from cancel, with the
     * field's text either way.
     */
    public abstract static class TextInputCallback {
        public void onTextReady(EditText text) {
        }

        public abstract void onResult(boolean ok, String text);
    }

    /**
     * 确定对话框
     *
     * @param message 提示内容
     */
    public static void showConfirmDialog(Activity activity, String message, Consumer<Boolean> action) {
        // Both buttons call action without a null check, so it must be non-null.
        Dialog dialog = createDialog(activity, R.layout.dialog_confirm);

        // 不可回收和点击其它不可取消
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        View dialogLayout = dialog.getWindow().getDecorView().getRootView();

        // 提示文本
        TextView messageText = dialogLayout.findViewById(R.id.message_text);
        messageText.setText(message + "\t");

        // 确定
        dialogLayout.findViewById(R.id.confirm_button).setOnClickListener(v -> onConfirmYes(dialog, action, v));
        // 取消
        dialogLayout.findViewById(R.id.cancel_button).setOnClickListener(v -> onConfirmNo(dialog, action, v));

        showSafely(dialog);
    }

    private static void onConfirmYes(Dialog dialog, Consumer<Boolean> action, View view) {
        // 直接关闭对话框
        dismiss(dialog);

        // 回调
        action.accept(true);
    }

    private static void onConfirmNo(Dialog dialog, Consumer<Boolean> action, View view) {
        // 直接关闭对话框
        dismiss(dialog);

        // 回调
        action.accept(false);
    }

    /**
     * 创建基础对话框
     *
     * @param activity 活动
     * @param layout   布局id
     * @return 对话框
     */
    public static Dialog createDialog(Activity activity, int layout) {
        // Width is 85% of the activity's decor view width, e.g. 1080 gives 918; the height is left
        // to the content.
        int width = (int) (activity.getWindow().getDecorView().getWidth() * 0.85f);

        // 平板模式，特殊处理
        if (DeviceUtils.isTablet(activity)) {
            // On a tablet the width is the decor height instead, e.g. 1600 for a 2560 by 1600
            // landscape window.
            width = activity.getWindow().getDecorView().getHeight();
        }

        Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_Dialog_NoActionBar);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog);
        dialog.getWindow().setWindowAnimations(R.style.DialogAnimation);

        // 去掉阴影
        dialog.getWindow().setElevation(0f);
        dialog.getWindow().getDecorView().setElevation(0f);

        // 仅模糊背后的内容
        dialog.getWindow().setDimAmount(0.3f);

        // 宽度固定，高度自适应
        dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

        // 布局
        LayoutInflater factory = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; the MATCH_PARENT width and WRAP_CONTENT height given to
        // setContentView size it within the window.
        View custom = factory.inflate(layout, null);
        dialog.setContentView(custom, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Returned unshown; callers set cancel behaviour and listeners, then call showSafely.
        return dialog;
    }

    /**
     * 创建加载对话框
     *
     * @param context   上下文
     * @param text      文本
     * @param cancelable 是否可取消
     * @param onCancel  取消回调
     * @return 对话框
     */
    public static Dialog createLoadingDialog(Activity context, String text, boolean cancelable, DialogInterface.OnCancelListener onCancel) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_loading, null);

        // 对话框大小
        int size = DisplayUtils.dp(context, 160);

        Dialog dialog = new Dialog(context, android.R.style.Theme_Material_Dialog_NoActionBar);
        // A fixed square of DisplayUtils.dp(context, 160) on each side, not sized from the decor
        // view as in createDialog.
        dialog.setContentView(view, new ViewGroup.LayoutParams(size, size));

        // 是否可取消
        dialog.setCancelable(cancelable);

        // 弹窗动画
        dialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_loading_dialog);
        // 去掉阴影
        dialog.getWindow().setElevation(0f);
        dialog.getWindow().getDecorView().setElevation(0f);
        // 仅模糊背后的内容
        dialog.getWindow().setDimAmount(0.3f);

        if (onCancel != null) {
            // onCancel fires only when the dialog is cancelled, e.g. by the back key when
            // cancelable is true, not on a plain dismiss().
            dialog.setOnCancelListener(onCancel);
        }

        // 设置提示文本
        if (StringUtils.isEmpty(text)) {
            // Null and zero-length text both fall back to the loading string; whitespace text is
            // kept as is.
            text = context.getString(R.string.loading);
        }

        TextView msg = view.findViewById(R.id.loading_text);
        msg.setText(text);

        return dialog;
    }

    /**
     * Does nothing for a null or hidden dialog, and prints any exception dismiss() throws instead
     * of passing it on.
     */
    public static void dismiss(Dialog dialog) {
        if (dialog == null) {
            return;
        }

        try {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Cancelling the list dialog only dismisses it; action is not called, so the caller receives
     * nothing in that case.
     */
    private static void onListCancelClick(Dialog dialog, View view) {
        // 取消
        dismiss(dialog);
    }

    /**
     * 多选
     *
     * @param activity 活动
     * @param title    标题
     * @param items    选项
     * @param action   回调
     */
    public static void showMultiChoiceDialog(Activity activity, String title, String[] items, Consumer<Integer[]> action) {
        Dialog dialog = createDialog(activity, R.layout.dialog_multi_choice);

        // 不可回收和点击其它不可取消
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        View dialogLayout = dialog.getWindow().getDecorView().getRootView();

        // 标题
        TextView titleText = dialogLayout.findViewById(R.id.title_text);
        // The title is set as passed; unlike showListDialog, a null title is not swapped for a
        // default.
        titleText.setText(title);

        // 装载数据
        JListView listView = dialogLayout.findViewById(R.id.list_view);

        // 列表高度
        int y = items.length * DisplayUtils.dp(activity, 44);
        // Rows count 44 each here, against 48 in the list dialog, with the same 60% cap: if
        // DisplayUtils.dp(activity, 44) returns 132 and the decor is 2000 tall, 8 items give 1056
        // and 12 give 1584, cut to 1200.
        int maxY = (int) (activity.getWindow().getDecorView().getHeight() * 0.6f);
        int height = y > maxY ? maxY : y;

        // 重设高度，不要超过最大高度
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listView.getLayoutParams();
        params.height = height;
        listView.setLayoutParams(params);

        // 添加默认数据
        for (String row : items) {
            JSONObject item = new JSONObject();
            item.put("text", row);

            listView.addItem(item, R.layout.item_multi_choice, false);
        }

        // 设置点击监听
        listView.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onRowClick(View view, JSONObject data, int position) {
                // 反转选择状态
                data.put("selected", !data.getBooleanValue("selected"));

                // 刷新列表
                listView.getAdapter().notifyDataSetChanged();
            }
        });

        // 全选
        dialogLayout.findViewById(R.id.select_all_button).setOnClickListener(v -> onSelectAllClick(listView, v));

        // 取消
        dialogLayout.findViewById(R.id.cancel_button).setOnClickListener(v -> onMultiCancelClick(dialog, v));

        // 确定
        dialogLayout.findViewById(R.id.confirm_button).setOnClickListener(v -> onMultiConfirm(dialog, listView, action, v));

        showSafely(dialog);
    }

    private static void onSelectAllClick(JListView listView, View v) {
        // select_all_button must be a CheckBox; its checked state after the click is copied to
        // every row, so the same box both selects and clears all.
        CheckBox checkBox = ((CheckBox) v);

        for (JListView.ListItem item : listView.getAdapter().getItems()) {
            // 设置选中状态
            item.data.put("selected", checkBox.isChecked());
        }

        // 刷新列表
        listView.getAdapter().notifyDataSetChanged();
    }

    private static void onMultiCancelClick(Dialog dialog, View view) {
        // 直接关闭对话框
        dismiss(dialog);
    }

    /**
     * Dismissing first does not lose the selection, which is read afterwards from the adapter's
     * item data.
     */
    private static void onMultiConfirm(Dialog dialog, JListView listView, Consumer<Integer[]> action, View view) {
        // 直接关闭对话框
        dismiss(dialog);

        // 已选择的index
        List<Integer> result = new LinkedList<>();

        // i counts every item in adapter order, and only selected ones are recorded: items 0 to 3
        // with 1 and 3 selected give [1, 3]; with none selected an empty array is passed and
        // action still runs.
        int i = 0;
        // 获取选中范围的index
        for (JListView.ListItem item : listView.getAdapter().getItems()) {
            if (item.data.getBooleanValue("selected")) {
                result.add(i);
            }
            i++;
        }

        // 回调
        action.accept(result.toArray(new Integer[result.size()]));
    }

    /**
     * Keeps menu labels in insertion order with a map from label to action, and matches a clicked
     * item back by its title text. Adding the same label twice shows it twice, but both entries
     * run the last action given.
     */
    public static class PopupMenuBuilder {
        private List<String> items = new LinkedList<>();
        private Map<String, Runnable> actions = new HashMap<>();

        private Activity activity;
        private View anchor;

        public PopupMenuBuilder addItem(String text, Runnable action) {
            items.add(text);
            actions.put(text, action);

            return this;
        }

        public void show() {
            // activity and anchor come from createPopupMenu; a builder made directly has them
            // null.
            PopupMenu popup = new PopupMenu(activity, anchor, 0, 0, R.style.PopupMenuStyle);

            for (String item : items) {
                popup.getMenu().add(item);
            }

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    String title = item.getTitle().toString();

                    // The first item with an equal label is found and its action looked up by that
                    // label; a label with a null action does nothing.
                    for (int i = 0; i < items.size(); i++) {
                        if (title.equals(items.get(i))) {
                            Runnable action = actions.get(title);

                            if (action != null) {
                                action.run();
                            }

                            break;
                        }
                    }

                    return false;
                }
            });

            popup.show();
        }
    }

    /**
     * Stores the activity and anchor view that show() passes to PopupMenu; chain addItem calls and
     * finish with show().
     */
    public static PopupMenuBuilder createPopupMenu(Activity activity, View anchor) {
        PopupMenuBuilder builder = new PopupMenuBuilder();

        builder.activity = activity;
        builder.anchor = anchor;

        return builder;
    }
}
