/*
 * Lets the user pick one gift box from the current school's list, shown as tags, and returns it to
 * the caller as the "box" extra with RESULT_OK. School admins also get a row for creating boxes
 * and an edit icon that opens TChooseBoxOpActivity. The "op" result from that screen leads either
 * to a delete confirmation or to a rename dialog. Create, delete and rename each call the
 * /txjy/{schoolId}/boxes REST endpoints and, on success, reload the list through getTags, which
 * rebuilds the adapter and reselects m_box by id. m_box is shared state: it is the box passed in,
 * then the last checked box, or a just-created box whose id drives reselection.
 */
package com.android.xbdedu.tongxinfamily.ui.activity;

import com.lanratra.android.common.IConfig;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.zuv.lang.StringUtils;

import com.android.xbdedu.tongxinfamily.R;
import com.android.xbdedu.tongxinfamily.application.MyKidApplication;
import com.android.xbdedu.tongxinfamily.persist.TBox;
import com.android.xbdedu.tongxinfamily.response.BoxesResult;
import com.android.xbdedu.tongxinfamily.response.CreateBoxResult;
import com.android.xbdedu.tongxinfamily.util.CustomDialog;
import com.lanratra.android.common.persist.User;
import com.lanratra.android.common.response.Result;
import com.lanratra.android.common.smarthttp.SmartCallback;
import com.lanratra.android.common.smarthttp.SmartClient;
import com.lanratra.android.common.smarthttp.SmartParams;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TSquareLabelActivity extends UBaseActivity {
   /**
    * Request code for TChooseBoxOpActivity, matched again in onActivityResult to read the chosen
    * operation.
    */
   public static final int BOX_CHOOSE_OP = 0x111;

   private LinearLayout ll_tag;
   private EditText et_tag;
   private Button bt_tag;
   private ImageView iv_tag;
   private TagFlowLayout tf_tag;

   /**
    * Backs the tag adapter and is replaced wholesale by each successful getTags, so indices from
    * tf_tag.getSelectedList() always refer into the latest list.
    */
   private List<TBox> m_list;
   private Set<Integer> m_selected;
   private TagAdapter<TBox> m_adapter;

   private MyKidApplication m_application;
   private SmartClient m_smartClient;
   /**
    * Starts as the box from the launching intent (possibly null). It is overwritten by
    * getCheckedBox on confirm or edit-icon click, and by an id-only stub after createTag. getTags
    * reselects by its id, and the delete and rename dialogs act on it.
    */
   private TBox m_box = null;

   private CustomDialog dialog_modify;
   private CustomDialog delete_dialog;

   /**
    * A single listener serves the title bar back text and image, the confirm text, the edit icon
    * and the create button, dispatching on view id.
    */
   private View.OnClickListener onClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
         Intent intent;
         switch (view.getId()) {
            case R.id.main_title_bar_left_txt:
               finish();
               break;
            case R.id.main_title_bar_right_txt:
               // With no tag selected, a toast is shown and the screen stays open; otherwise the
               // selected box goes back to the caller.
               m_box = getCheckedBox();
               if (null == m_box) {
                  toast("请选择一个礼物盒子");
               } else {
                  intent = new Intent();
                  intent.putExtra("box", m_box);
                  setResult(RESULT_OK, intent);
                  finish();
               }
               break;
            case R.id.iv_tag:
               // Storing the checked box here is what lets onActivityResult know which box to
               // delete or rename once the operation screen returns.
               m_box = getCheckedBox();
               if (null == m_box) {
                  toast("请先选择礼物盒子");
               } else {
                  // 在这里跳转到 修改和删除的弹窗界面。
                   /*
                   * 弹出窗口选择删除或者修改。
                   * */
                  intent = new Intent(TSquareLabelActivity.this, TChooseBoxOpActivity.class);
                  startActivityForResult(intent, BOX_CHOOSE_OP);
               }
               break;
            case R.id.bt_tag:
               // The text is trimmed first, so whitespace-only input is ignored silently with no
               // message.
               if (!StringUtils.IsEmpty(et_tag.getText().toString().trim())) {
                  // 创建标签
                  createTag(et_tag.getText().toString().trim());
               }
               break;
            default:
               break;
         }
      }
   };

   private TagFlowLayout.OnTagClickListener onTagClickListener = new TagFlowLayout.OnTagClickListener() {
      @Override
      public boolean onTagClick(View view, int position, FlowLayout parent) {
         User mUser = m_application.getLogonUser();
         // The edit icon shows only for a logged-in school admin with at least one tag selected,
         // and it is recalculated on every tag click.
         int num_check = tf_tag.getSelectedList().size();
         iv_tag.setVisibility(mUser != null && mUser.isSchAdmin() && num_check > 0 ? View.VISIBLE : View.GONE);
         return false;
      }
   };

   @Override
   public void prev(Bundle inst) {
      super.prev(inst);
      init(R.layout.activity_square_label);
      m_application = (MyKidApplication) getApplication();
      // One client per activity, shared by the list, create, delete and rename requests.
      m_smartClient = new SmartClient(m_application);
   }

   @Override
   public void find() {
      ll_tag = (LinearLayout) getView(R.id.ll_tag);
      et_tag = (EditText) getView(R.id.et_tag);
      bt_tag = (Button) getView(R.id.bt_tag);
      iv_tag = (ImageView) getView(R.id.iv_tag);
      tf_tag = (TagFlowLayout) getView(R.id.tf_tag);
   }

   @Override
   public void bind() {
      bt_tag.setOnClickListener(onClickListener);
      iv_tag.setOnClickListener(onClickListener);
      tf_tag.setOnTagClickListener(onTagClickListener);
   }

   @Override
   public void rend() {
      setLeftTitle(getResources().getString(R.string.public_title_back), onClickListener);
      setLeftImage(R.mipmap.ic_main_title_back, onClickListener);
      setRightTitle(getResources().getString(R.string.determine), onClickListener);
      // The list starts empty, so the first adapter shows no tags until getTags returns.
      m_list = new ArrayList<>();
      m_selected = new HashSet<>();
      // This box, which may be null, is used by getTags to preselect the tag with the same id once
      // the list arrives.
      m_box = (TBox) getIntent().getParcelableExtra("box");
      // 设置管理员创建标签权限
      User mUser = m_application.getLogonUser();
      // Only school admins see the create row; other users can only pick a box.
      ll_tag.setVisibility(mUser != null && mUser.isSchAdmin() ? View.VISIBLE : View.GONE);
      setCenterTitle(R.string.choose_squarelbox);
      m_adapter = new TagAdapter<TBox>(m_list) {
         @Override
         public View getView(FlowLayout parent, int position, TBox box) {
            TextView tv = (TextView) getLayoutInflater().inflate(R.layout.tv, tf_tag, false);
            // The label is the name followed by the count in parentheses, e.g. a box named "Books"
            // holding 3 items shows as "Books (3)".
            tv.setText(box.getName() + " (" + box.getCount() + ")");
            return tv;
         }
      };
      tf_tag.setAdapter(m_adapter);
   }

   @Override
   public void post() {
      // 获取标签列表
      getTags();
   }

   @Override
   public void destroy() {

   }

   /**
    * The method returns the box at whichever selected index the iteration yields last. With
    * exactly one tag selected that is its box; with none selected it returns null.
    */
   private TBox getCheckedBox() {
      // The current selection is also kept in m_selected.
      m_selected = tf_tag.getSelectedList();
      TBox checkedBox = null;
      for (int index : m_selected) {
         checkedBox = m_list.get(index);
      }
      return checkedBox;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Cancelled returns, or returns without data, are ignored.
      if (RESULT_OK == resultCode && null != data) {
         switch (requestCode) { // 处理选择礼物盒操作后的返回
            case BOX_CHOOSE_OP: {
               // A missing extra defaults to 0, which falls through to the default case and does
               // nothing. A value of 1 means delete and 2 means rename.
               int op = data.getIntExtra("op", 0x0);
               switch (op) {
                  case 0x01:  // 显示删除确认对话框
                     // Delete is offered only for a box with a positive server id.
                     if (null != m_box && 0 < m_box.getId()) {
                        showDeleteBoxDialog(m_box.getId());
                     }
                     break;
                  case 0x02:// 显示修改对话框
                     // m_box is non-null here because this path is reached only after the
                     // edit-icon click, which requires a checked box.
                     showModifyBoxDialog();
                     break;
                  default:
                     break;
               }
            }
            break;
         }
      }
   }

   private void showDeleteBoxDialog(final long boxId) {
      // The exit dialog layout is reused with its confirm and cancel buttons, and only the message
      // text is replaced.
      delete_dialog = new CustomDialog(this, R.style.cDialog);
      delete_dialog.setContentView(R.layout.dialog_exit);
      final Button bt_delete_determine = (Button) delete_dialog.findViewById(R.id.bt_exit_determine);
      final Button bt_delete_cancel = (Button) delete_dialog.findViewById(R.id.bt_exit_cancel);
      final TextView dialog_content = (TextView) delete_dialog.findViewById(R.id.tv_exit_dialogcontent);
      dialog_content.setText("确认删除该礼物箱吗？");
      bt_delete_determine.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // 提交删除请求，删除成功后刷新列表
            deleteTag(boxId);
            // deleteTag is asynchronous, so the dialog closes at once and the list refreshes only
            // when the server answers.
            delete_dialog.cancel();
         }
      });
      bt_delete_cancel.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            delete_dialog.cancel();
         }
      });
      delete_dialog.show();
   }

   private void showModifyBoxDialog() {
      dialog_modify = new CustomDialog(TSquareLabelActivity.this, R.style.cDialog);
      dialog_modify.setContentView(R.layout.dialog_modifybox);
      final EditText et_mob_name = (EditText) dialog_modify.findViewById(R.id.et_mob_name);
      final Button bt_mob_cancel = (Button) dialog_modify.findViewById(R.id.bt_mob_cancel);
      final Button bt_mob_modify = (Button) dialog_modify.findViewById(R.id.bt_mob_modify);
      // The field is pre-filled with the current name, or left blank if the name is empty.
      et_mob_name.setText(StringUtils.NotEmpty(m_box.getName()) ? m_box.getName() : "");
      bt_mob_cancel.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            dialog_modify.dismiss();
         }
      });
      bt_mob_modify.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            final String edit_name = et_mob_name.getText().toString().trim();
            // 确认修改盒子名称。
            if (StringUtils.NotEmpty(edit_name) && null != m_box && 0 < m_box.getId()) {
               modifyTag(edit_name, m_box.getId());
            } else {
               toast("请填写修改后的礼物盒名称");
            }
            dialog_modify.dismiss();
         }
      });
      dialog_modify.show();
   }

   /*
   * 创建标签
   * */
   private void createTag(final String name) {
      final User mUser = m_application.getLogonUser();
      // A logged-in user with a positive school id is required; otherwise no request is sent and
      // no message is shown.
      if (null != mUser && 0 < mUser.getLastSchoolId()) {
         // For school 12 this is the server URL followed by "/txjy/12/boxes"; a POST with "name"
         // creates the box.
         String apiurl = m_application.getApisServerURL() + "/txjy/" + mUser.getLastSchoolId() + "/boxes";
         SmartParams params = new SmartParams();
         params.put("name", name);
         m_smartClient.post(apiurl, params, new SmartCallback<CreateBoxResult>() {
            @Override
            public void onSuccess(int statusCode, CreateBoxResult createBoxResult) {
               if (null != createBoxResult && null != createBoxResult.getData()) {
                  long tagId = createBoxResult.getData().getBoxid();
                  // 保存新创建的tag，用来请求完成列表后，自动勾选。
                  m_box = new TBox();
                  // The stub holds only the id, which is enough because getTags matches by id, so
                  // the new box comes back selected after the reload.
                  m_box.setId(tagId);
                  // The input is cleared only on success, so a failed create keeps the typed text.
                  et_tag.setText("");
                  getTags();
               }
            }

            @Override
            public void onFailure(int statusCode, String message) {
               logger.info("创建礼物盒失败:" + message);
               // Token-invalid and token-missing codes go to tokenInvalid; other failures are only
               // logged.
               if (IConfig.API_ERRCODE_TOKEN_INVALID == statusCode || IConfig.API_ERRCODE_TOKEN_NON == statusCode) {
                  tokenInvalid();
               }
            }
         }, CreateBoxResult.class);
      }
   }

   private void getTags() {
      User mUser = m_application.getLogonUser();
      if (null != mUser && 0 < mUser.getLastSchoolId()) {
         String apiurl = m_application.getApisServerURL() + "/txjy/" + mUser.getLastSchoolId() + "/boxes";
         SmartParams params = new SmartParams();
         params.put("pagenum", 0);
         // Page 0 with size 10000 fetches the whole list in one request.
         params.put("pagesize", 10000);
         m_smartClient.get(apiurl, params, new SmartCallback<BoxesResult>() {
            @Override
            public void onSuccess(int statusCode, BoxesResult res) {
               if (null != res && null != res.getData()) {
                  m_list = res.getData().getItems();
                  // A new adapter is built because the earlier one was constructed with the
                  // previous list object, and reassigning m_list does not change what it holds.
                  m_adapter = new TagAdapter<TBox>(m_list) {
                     @Override
                     public View getView(FlowLayout parent, int position, TBox box) {
                        TextView tv = (TextView) getLayoutInflater().inflate(R.layout.tv, tf_tag, false);
                        tv.setText(box.getName() + " (" + box.getCount() + ")");
                        return tv;
                     }
                  };
                  // Every index whose id equals m_box's id is marked selected. For example, with
                  // m_box id 7 and list ids [3, 7, 9], the set becomes {1}; if no id matches,
                  // nothing is selected.
                  if (null != m_list && 0 < m_list.size() && null != m_box) {
                     // 设置选择项
                     Set<Integer> selectedSet = new HashSet<Integer>();
                     for (int index = 0; index < m_list.size(); index++) {
                        if (m_box.getId() == m_list.get(index).getId()) {
                           selectedSet.add(index);
                        }
                     }
                     m_adapter.setSelectedList(selectedSet);
                  }
                  tf_tag.setAdapter(m_adapter);
                  // After a refresh, the edit icon shows for a school admin whose m_box has a
                  // positive id, as in onTagClick.
                  iv_tag.setVisibility(mUser.isSchAdmin() && null != m_box && 0 < m_box.getId() ? View.VISIBLE : View.GONE);
               }
            }

            @Override
            public void onFailure(int statusCode, String message) {
               logger.info("获取礼物盒列表失败:" + message);
               if (IConfig.API_ERRCODE_TOKEN_INVALID == statusCode || IConfig.API_ERRCODE_TOKEN_NON == statusCode) {
                  tokenInvalid();
               }
            }
         }, BoxesResult.class);
      }
   }

   //删除
   private void deleteTag(long boxId) {
      final User mUser = m_application.getLogonUser();
      // The request also requires a positive box id.
      if (null != mUser && 0 < mUser.getLastSchoolId() && 0 < boxId) {
         // A DELETE on the per-box URL, e.g. ".../txjy/12/boxes/7".
         String apiurl = m_application.getApisServerURL() + "/txjy/" + mUser.getLastSchoolId() + "/boxes/" + boxId;
         m_smartClient.delete(apiurl, new SmartCallback<Result>() {
            @Override
            public void onSuccess(int statusCode, Result result) {
               if (null != result) {
                  // The list reloads only when a parsed result arrives.
                  getTags();
               }
            }

            @Override
            public void onFailure(int statusCode, String message) {
               logger.info("删除礼物盒失败:" + message);
               // Unlike the create and list failures, this failure is also shown to the user as a
               // toast.
               toast("删除礼物盒失败:" + message);
               if (IConfig.API_ERRCODE_TOKEN_INVALID == statusCode || IConfig.API_ERRCODE_TOKEN_NON == statusCode) {
                  tokenInvalid();
               }
            }
         }, Result.class);
      }
   }

   //修改标签
   private void modifyTag(final String name, long boxId) {
      final User mUser = m_application.getLogonUser();
      if (null != mUser && 0 < mUser.getLastSchoolId() && 0 < boxId) {
         // A PUT with the new "name" to the same per-box URL renames the box.
         String apiurl = m_application.getApisServerURL() + "/txjy/" + mUser.getLastSchoolId() + "/boxes/" + boxId;
         SmartParams params = new SmartParams();
         params.put("name", name);
         m_smartClient.put(apiurl, params, new SmartCallback<Result>() {
            @Override
            public void onSuccess(int statusCode, Result result) {
               if (null != result) {
                  getTags();
                  // The soft keyboard, which can stay up after typing in the rename dialog, is
                  // hidden once the rename succeeds.
                  InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                  imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
               }
            }

            @Override
            public void onFailure(int statusCode, String message) {
               logger.info("修改礼物盒失败:" + message);
               toast("修改礼物盒失败:" + message);
               if (IConfig.API_ERRCODE_TOKEN_INVALID == statusCode || IConfig.API_ERRCODE_TOKEN_NON == statusCode) {
                  tokenInvalid();
               }
            }
         }, Result.class);
      }
   }

}
