/*
 * Lets the user choose, order and remove the cards shown on the home page, and keeps that choice
 * in default shared preferences under the "CardList" key. On creation the saved card array is read
 * into cardList, and the full set of functions is taken from SchoolApp's default menu. Cards are
 * matched by their "prog_name_en" value. Rows are dragged to reorder them, a delete icon removes a
 * row after the user confirms, and a dialog adds any card not already present. Nothing is saved
 * until onPause, which writes cardList back with a 1-based "order" on each card.
 */
package tw.com.gartavan.app.scss12.schapp.homepage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.callback.ApiCallback;
import app.model.AccountData;
import app.data.AccountRepository;
import app.base.NetworkStatusActivity;

public class CardManagerActivity extends NetworkStatusActivity
    implements ActionListener, ApiCallback {

  /**
   * Log tag taken after the last dot of the class name, so "a.b.CardManagerActivity" gives
   * "CardManagerActivity".
   */
  private final String className = this.getClass().getName().substring(this.getClass().getName()
      .lastIndexOf(".") + 1);
  private SchoolApp apiSession;
  private AccountData userInfo;
  private RecyclerView recyclerView;
  private CardAdapter cardAdapter;
  private LinearLayout newButton;
  /**
   * Cards now on the home page, in display order; the adapter reads it directly and onPause saves
   * it.
   */
  private List<JSONObject> cardList = new ArrayList<>();
  /**
   * Used as a set of the "prog_name_en" values already in cardList, with every value an empty
   * string. The add dialog offers only cards whose name is absent here, so this map must change
   * whenever cardList gains or loses a card.
   */
  private final HashMap<String, String> addedCardNames = new HashMap<>();
  /**
   * Every card the app can show, taken from the default menu; it is the source list for the add
   * dialog.
   */
  private JSONArray allCards = new JSONArray();
  private final HashMap<String, String> allCardNames = new HashMap<>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    SchoolApp.getInstance().registerActivity(this);
    setContentView(R.layout.activity_card_manager);
    initialize();
  }

  /**
   * The adapter is built before setupRecyclerView attaches it. setupRecyclerView must run before
   * setupNewButton because it is where newButton is looked up. A malformed saved string is only
   * printed, and any cards parsed before the bad entry stay in the list.
   */
  private void initialize() {
    apiSession = SchoolApp.getInstance();
    userInfo = AccountRepository.getInstance(this).getAccount();
    cardAdapter = new CardAdapter(this);

    setupToolbar();
    setupRecyclerView();
    setupNewButton();
    try {
      loadCards();
    } catch (JSONException e) {
      e.printStackTrace();
    }
    //取得所有APP功能
    loadAllCards();
  }

  private void setupRecyclerView() {
    recyclerView = findViewById(R.id.recyclerView);
    newButton = findViewById(R.id.newBtn);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    recyclerView.setAdapter(cardAdapter);

    //將方便上下拖拉 ui
    ItemTouchHelper.Callback callback =
        new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
            ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
          @Override
          public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
              RecyclerView.ViewHolder target) {
            // Returning true tells ItemTouchHelper that the move was applied, so the drag carries
            // on from the new slot.
            final int fromPos = viewHolder.getAdapterPosition();
            final int toPos = target.getAdapterPosition();
            cardAdapter.moveItem(fromPos, toPos);
            return true;
          }

          @Override
          public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

          }

          @Override
          public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Every holder this adapter creates is a CardViewHolder, so this returns 0 for each
            // row and swiping is off even though swipe flags are passed above.
            if (viewHolder instanceof CardManagerActivity.CardAdapter.CardViewHolder) {
              return 0;
            }
            return super.getSwipeDirs(recyclerView, viewHolder);
          }
        };
    ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
    itemTouchHelper.attachToRecyclerView(recyclerView);
  }

  /**
   * Rebuilds cardList from the saved JSON string. The default "0" marks a user who has never saved
   * a layout: the list stays empty and the adapter is not notified. An unparsable string or a
   * non-object element throws to the caller.
   */
  private void loadCards() throws JSONException {
    JSONObject card;
    cardList = new ArrayList<>();
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
    String cardString = pref.getString("CardList", "0");

    //尚未設定
    if (cardString.equals("0")) {
      return;
    }

    //已經自訂首頁
    JSONArray cardListJsonAry = new JSONArray(cardString);
    for (int i = 0; i < cardListJsonAry.length(); i++) {
      card = cardListJsonAry.getJSONObject(i);
      cardList.add(card);

      //紀錄已經新增進來的 APP 功能
      addedCardNames.put(card.optString("prog_name_en"), "");
    }
    cardAdapter.notifyDataSetChanged();
  }

  private void setupNewButton() {
    newButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showNewCardDialog();
      }
    });
  }

  /**
   * 取得目前 APP 開啟的所有功能
   */
  private void loadAllCards() {
    // Entries that are not JSON objects are skipped with a printed trace.
    allCards = apiSession.buildDefaultMenu();
    JSONObject card;
    for (int i = 0; i < allCards.length(); i++) {
      try {
        card = allCards.getJSONObject(i);
        String name = card.optString("prog_name_en");
        allCardNames.put(name, "");
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  private void setupToolbar() {
    final FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    // The toolbar is added the first time and replaced on later calls, so the container never
    // holds two. commitAllowingStateLoss lets the commit go through even after the activity state
    // has been saved.
    if (fm.findFragmentById(R.id.modeltopLayout) == null) {
      ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance("自訂首頁卡片", 4));
      ft.commitAllowingStateLoss();
    } else {
      ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("自訂首頁卡片", 4));
      ft.commitAllowingStateLoss();
    }
  }

  public class CardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final LayoutInflater inflater;

    public CardAdapter(Context context) {
      inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = inflater.inflate(R.layout.activity_card_manager_list_item, parent, false);

      return new CardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      // Only the title comes from the card; a card without "modelName" shows an empty title.
      JSONObject card = cardList.get(position);
      CardViewHolder cardVh = (CardViewHolder) holder;
      try {
        String modelName = card.has("modelName") ? card.getString("modelName") : "";
        cardVh.titleText.setText(modelName);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    @Override
    public int getItemCount() {
      return cardList.size();
    }

    class CardViewHolder extends RecyclerView.ViewHolder {
      AlleTextView titleText;
      ImageView deleteButton;
      ImageView dragButton;

      CardViewHolder(View itemView) {
        super(itemView);

        titleText = itemView.findViewById(R.id.titleText);
        deleteButton = itemView.findViewById(R.id.delBtn);
        dragButton = itemView.findViewById(R.id.dragBtn);

        deleteButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // getAdapterPosition returns NO_POSITION (-1) when the holder has no current adapter
            // position, and such a tap is ignored.
            if (getAdapterPosition() < 0) {
              return;
            }

            JSONObject card = cardList.get(getAdapterPosition());
            String title = card.optString("modelName");

            DialogInterface.OnClickListener action = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // The position is read again when Confirm is tapped instead of being reused from
                // the first tap. The card's name is then dropped from addedCardNames so the add
                // dialog offers that card again.
                cardList.remove(getAdapterPosition());
                cardAdapter.notifyItemRemoved(getAdapterPosition());

                AppLog.log(className, "list = " + cardList);

                addedCardNames.remove(card.optString("prog_name_en"));
              }
            };
            new AlertDialog.Builder(CardManagerActivity.this)
                .setTitle(R.string.notice)
                .setMessage(String.format("是否刪除%s?", title))
                .setPositiveButton(R.string.confirm, action)
                .show();
          }
        });
      }
    }

    /**
     * Swaps the two entries and reports a move: dragging row 0 onto row 1 turns [A, B, C] into [B,
     * A, C]. The new order is saved in onPause.
     */
    public void moveItem(int fromPosition, int toPosition) {
      Collections.swap(cardList, fromPosition, toPosition);
      cardAdapter.notifyItemMoved(fromPosition, toPosition);
      AppLog.log(className, "list = " + cardList);
    }
  }

  /**
   * Offers in a spinner every card from allCards whose "prog_name_en" is not in addedCardNames. If
   * none is left, it shows a notice instead of the dialog.
   */
  private void showNewCardDialog() {
    View dialogView =
        LayoutInflater.from(this).inflate(R.layout.dialog_card_new, null);
    AlertDialog dialog = new AlertDialog.Builder(this).create();
    dialog.setView(dialogView);

    Spinner spinner = dialogView.findViewById(R.id.cardSpinner);
    AlleTextView cancel = dialogView.findViewById(R.id.cancelBtn);
    AlleTextView confirm = dialogView.findViewById(R.id.confirmBtn);
    final JSONArray availableCards = new JSONArray();
    JSONObject card;
    for (int i = 0; i < allCards.length(); i++) {
      try {
        card = allCards.getJSONObject(i);

        String name = card.optString("prog_name_en");
        //將尚未出現在首頁的卡片記錄起來（可以用來新增）
        if (!addedCardNames.containsKey(name)) {
          availableCards.put(card);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    //沒有可以新增的首頁卡片
    if (availableCards.length() < 1) {
      new AlertDialog.Builder(CardManagerActivity.this)
          .setTitle(R.string.notice)
          .setMessage("暫時沒有其他卡片可以新增")
          .setPositiveButton(R.string.confirm, null)
          .show();
      return;
    }

    String[] spinner_items;
    spinner_items = new String[availableCards.length()];
    // spinner_items is filled in the same order as availableCards, so a spinner position is also
    // an index into availableCards. With allCards [A, B, C] and B already added, availableCards is
    // [A, C], and picking position 1 adds C.
    for (int i = 0; i < availableCards.length(); i++) {
      try {
        card = availableCards.getJSONObject(i);
        spinner_items[i] = card.optString("modelName");
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    ArrayAdapter adapter =
        new ArrayAdapter(this, tw.com.gartavan.app.scss12.changhuaschapp.R.layout.spinner_item, spinner_items);
    spinner.setAdapter(adapter);

    confirm.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        int selected = spinner.getSelectedItemPosition();
        JSONObject card;
        try {
          card = availableCards.getJSONObject(selected);
          // New cards go to the end of the list, and the name is recorded so the same card is not
          // offered twice.
          cardList.add(card);
          cardAdapter.notifyDataSetChanged();
          addedCardNames.put(card.optString("prog_name_en"), "");
        } catch (JSONException e) {
          e.printStackTrace();
        }
        dialog.dismiss();
      }
    });
    cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
    dialog.show();
  }

  @Override
  public void onConfirm() {

  }

  @Override
  public void onCancel() {
    // Cancel closes the screen; the layout is still saved because finishing the activity passes
    // through onPause.
    finish();
  }

  @Override
  public void onReset2() {

  }

  /**
   * Saving here covers every way of leaving the screen. Each card object in cardList gets its
   * 1-based position written into "order", so the first card gets 1 and the third gets 3. The
   * array is then stored as a string under "CardList", the key loadCards reads, and apply writes
   * it in the background.
   */
  @Override
  protected void onPause() {
    super.onPause();

    AppLog.log(className, "儲存");

    JSONArray cards = new JSONArray();
    JSONObject card;
    for (int i = 0; i < cardList.size(); i++) {
      card = cardList.get(i);
      try {
        card.put("order", (i + 1));
      } catch (JSONException e) {
        e.printStackTrace();
      }
      cards.put(card);
    }

    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor editor = pref.edit();
    editor.putString("CardList", cards.toString());
    editor.apply();
  }

  @Override
  public void onFailure(JSONObject para, String apiName) {
    AppLog.log(className, "ApiName = " + apiName + " para = " + para);
  }

  @Override
  public void onSuccess(JSONArray para, String apiName, JSONObject extras) {
    AppLog.log(className, "ApiName = " + apiName + " para = " + para);
  }
}
