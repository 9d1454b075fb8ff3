/*
 * Shows an ordering menu as a list of rows, where tapping a row opens an address, tariff or dialog
 * screen, and onActivityResult copies what those screens return into the host MainActivity's
 * shared order object. After each change refreshList rewrites the row subtitles and icons from
 * that order and tells the adapter to redraw. A Handler takes server replies, keyed by the
 * ActionName extra, and updates the order, stored preferences, the local OrderDatabase and the
 * screen. The floating button starts order creation and stays disabled until an AddNewOrder reply
 * arrives. The host must be a MainActivity, because onAttach and nearly every other path cast
 * activity to it.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import itaxi.felix.az.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MainMenuFragment extends Fragment {

	/**
	 * Inflated layout, set in onCreateView; the handler, the button listener and onDestroy look
	 * views up through it.
	 */
	View view = null;
	/**
	 * Host set in onAttach; every order read or write goes through it cast to MainActivity.
	 */
	Activity activity;
	/**
	 * Rows shown in the list, shared with adapter; refreshList edits these entries in place rather
	 * than replacing them.
	 */
	public ArrayList<ListEntry> items= new ArrayList<ListEntry>();
	public EquipmentAdapter adapter;

	/**
	 * Writes one string into the default SharedPreferences with commit, which writes
	 * synchronously; its boolean result is not checked.
	 */
	private void savePreference(String entryName, String entryValue) {
		SharedPreferences customSharedPreference = PreferenceManager
				.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = customSharedPreference.edit();
		editor.putString(entryName, entryValue);
		editor.commit();
	}

	// Handles server replies (arg1 == 3) and location updates (arg1 == 5)
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			String result = "";
			String err_txt = "";
			String UUID_Tmp = "";
			// Only arg1 3 and 5 are acted on; for server replies an arg2 of 10 is the one value
			// whose MessageText is parsed as JSON.
			if (msg.arg1 == 3) {

				Bundle bundle = msg.getData();
				if (bundle == null)
					return;

				if (bundle.getString("ActionName").equals("GetEquip")) {
					int i = msg.arg2;
				}
				
				if (bundle.getString("ActionName").equals("ActivateClientPIN")) {
					if (msg.arg2 == 10) {
						try {
							JSONObject obj = new JSONObject(
									bundle.getString("MessageText"));
							// If parsing or any get fails, result stays "", so neither branch
							// below runs and the toast shows whatever err_txt was read before the
							// failure.
							err_txt = (String) obj.get("err_txt");
							result = (String) obj.get("result");
							UUID_Tmp = (String) obj.get("uuid");
						} catch (JSONException e) {
							Log.d("iTaxi", "JSON :" + e.getMessage());
						}
						if (result.equals("done")) {
							// On "done" the uuid is stored as UUID_Client, then the order is
							// created and saved locally, in that order.
							savePreference("UUID_Client", UUID_Tmp);
							((MainActivity) activity).createOrder();
							OrderDatabase odb=new OrderDatabase(activity);
							odb.saveOrder(((MainActivity) activity).order);
						}
						if (result.equals("err_pin")) {
							activity.showDialog(3);
						}
						Toast.makeText(activity, err_txt,
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(
								activity,
								"Handler Arg1:" + msg.arg1 + " Arg2:"
										+ msg.arg2 + " Message:"
										+ bundle.getString("MessageText"),
								Toast.LENGTH_SHORT).show();
					}
				}

				if (bundle.getString("ActionName").equals("ActivateClientPhone")) {
					if (msg.arg2 == 10) {
						try {
							JSONObject obj = new JSONObject(
									bundle.getString("MessageText"));
							err_txt = (String) obj.get("err_txt");
							result = (String) obj.get("result");
							// This reply carries its id under "UUID_Tmp", not "uuid", and it is
							// stored under the UUID_Tmp preference.
							UUID_Tmp = (String) obj.get("UUID_Tmp");
						} catch (JSONException e) {
							Log.d("iTaxi", "JSON :" + e.getMessage());
						}
						if (result.equals("done")) {
							savePreference("UUID_Tmp", UUID_Tmp);
							((MainActivity) activity).registerSmsReceiver();
							// Success opens dialog 3, the same dialog ActivateClientPIN opens on
							// "err_pin".
							activity.showDialog(3);
						}
						Toast.makeText(activity, err_txt,
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(
								activity,
								"Handler Arg1:" + msg.arg1 + " Arg2:"
										+ msg.arg2 + " Message:"
										+ bundle.getString("MessageText"),
								Toast.LENGTH_SHORT).show();
					}
				}
				
				if (bundle.getString("ActionName").equals("PreCalcOrder")) {
					if (msg.arg2 == 10) {
						JSONObject obj = null;
						try {
							obj = new JSONObject(bundle.getString("MessageText"));
							result = (String) obj.get("result");
							err_txt = (String) obj.get("err_txt");
							((MainActivity) activity).order.orderUuid=(String) obj.get("uuid");
							Log.e("iTaxi", "UUID:"+((MainActivity) activity).order.orderUuid);
						} catch (JSONException e) {
							Log.d("iTaxi", "JSON :" + e.getMessage());
						}
						// result can only be "done" if obj was parsed, so obj is non-null inside
						// this branch.
						if (result.equals("done")) {
							TextView info=(TextView)view.findViewById(R.id.StatusInfoOrder);
							String ofr="";
							ofr=activity.getString(R.string.PreCalcOrderInfo);
							try {
								// Placeholders in the PreCalcOrderInfo text are replaced one by
								// one; for example "@money / @time / @dist" with money_o "300",
								// time "15", dist "7" becomes "300 / 15 / 7". If a key is missing,
								// earlier replacements stand and later placeholders stay literal.
								ofr=ofr.replace("@money", (String) obj.get("money_o"));
								ofr=ofr.replace("@time", (String) obj.get("time"));
								ofr=ofr.replace("@dist", (String) obj.get("dist"));
							}catch (JSONException e){
								e.printStackTrace();
							}
							info.setText(ofr);
						}
						if (result.equals("err_client_not_find")) {
							Toast.makeText(activity, err_txt, Toast.LENGTH_SHORT).show();
						}
						if (result.equals("err_param")) {
							Toast.makeText(activity, err_txt, Toast.LENGTH_SHORT).show();
						}
					}
				}
				
				if (bundle.getString("ActionName").equals("CancelOrder")) {
					if (msg.arg2 == 10) {
						((MainActivity) activity).order=new Order(activity);
						try {
							JSONObject obj = new JSONObject(bundle.getString("MessageText"));
							err_txt = (String) obj.get("err_txt");
						} catch (JSONException e) {
							Log.d("iTaxi", "JSON :" + e.getMessage());
						}
						((MainActivity) activity).showSnackbar(err_txt);
					}
				}

				if (bundle.getString("ActionName").equals("AddNewOrder")) {
					if (msg.arg2 == 10) {
						JSONObject obj = null;
						try {
							obj = new JSONObject(bundle.getString("MessageText"));
							result = (String) obj.get("result");
							err_txt = (String) obj.get("err_txt");
							((MainActivity) activity).order.orderUuid=(String) obj.get("uuid");
							Log.e("iTaxi", "UUID:"+((MainActivity) activity).order.orderUuid);
						} catch (JSONException e) {
							Log.d("iTaxi", "JSON :" + e.getMessage());
						}
						if (result.equals("done")) {
							OrderDatabase odb=new OrderDatabase(activity);
							// The stored entry is removed before the current order is saved. The
							// order is replaced with a fresh Order only after saving.
							odb.deleteOrder("");
							odb.saveOrder(((MainActivity) activity).order);
							// Request code 5 returns to onActivityResult, which resets the order
							// and refreshes the list unless the result is RESULT_CANCELED.
							Intent myIntent = new Intent(activity, CarGoesToPassenger.class);
							startActivityForResult(myIntent, 5);
							((MainActivity) activity).order=new Order(activity);
						}
						if (result.equals("err_client_not_find")) {
							// Dialog 2 is shown together with the server's error text.
							activity.showDialog(2);
							((MainActivity) activity).showSnackbar(err_txt);
						}
						if (result.equals("err_param")) {
							((MainActivity) activity).showSnackbar(err_txt);
						}
					}else {
						((MainActivity) activity).showSnackbar(bundle.getString("MessageText"));
					}
					// This re-enables the button that addOrderListener disabled, after any AddNewOrder
					// reply, success or not.
					FloatingActionButton addorder = (FloatingActionButton)view.findViewById(R.id.CloseButton);
					addorder.setEnabled(true);
				}
			}

			// This branch ignores the bundle and only asks the host to recalculate the order.
			if (msg.arg1 == 5) {
				((MainActivity) activity).recalculateOrder();
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any other code, including RESULT_OK (-1), goes on.
		if (resultCode == Activity.RESULT_CANCELED) {
			return;
		}

		// Request code 2 is the address screen opened from row 0; each extra is read back under
		// the same key onCreateView sent it with.
		if (requestCode == 2) {
			if (data != null) {
				try {
					((MainActivity) activity).order.startStreet = data.getExtras().getString(
							"CountryName");
					((MainActivity) activity).order.endStreet = data.getExtras().getString(
							"LocalityName");
					((MainActivity) activity).order.endHouse = data.getExtras().getString(
							"ThoroughfareName");
					((MainActivity) activity).order.endFloor = data.getExtras().getString(
							"PremiseNumber");

					((MainActivity) activity).order.endExtra = data.getExtras().getString(
							"Porch");
					((MainActivity) activity).order.startExtra = data.getExtras().getString(
							"Comment");

					((MainActivity) activity).order.pickupLatitude = Float.parseFloat(data.getExtras()
							.getString("Lat"));
					((MainActivity) activity).order.pickupLongitude = Float.parseFloat(data.getExtras()
							.getString("Lon"));

				} catch (Exception err) {
					Log.e("iTaxi", "Ошибка " + err.getMessage());
				}

				refreshList();
				((MainActivity) activity).recalculateOrder();
			}
		}
		
		// Nothing from the stop address screen is copied into the order here; the list is only
		// refreshed and recalculated.
		if (requestCode == 3) {
			if (data != null) {
				refreshList();
				((MainActivity) activity).recalculateOrder();
			}
		}

		if (requestCode == 4) {
			if (data != null) {
				((MainActivity) activity).order.history = data.getExtras().getStringArrayList("Requirements");
				((MainActivity) activity).order.tariffName = data.getExtras().getString("uuid_tarif");
				refreshList();
				((MainActivity) activity).recalculateOrder();
			}
		}

		// Runs for any result except RESULT_CANCELED, even without data, so a finished order
		// screen always leaves a fresh order behind.
		if (requestCode == 5) {
			((MainActivity) activity).order=new Order(activity);
			refreshList();
		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		((MainActivity) activity).onStatusChanged(0);

	}

	/**
	 * Requires items to already hold the rows used below (0, 1, 3 and the payment row); onCreateView
	 * adds them, and this only indexes into the list.
	 */
	public void refreshList() {
		int i;
		items.get(0).subtitle=getString(R.string.NotSelect);
		// With an empty endHouse, row 0 keeps the NotSelect text whatever endStreet holds.
		if (!((MainActivity) activity).order.endHouse.equals("")) {
			// With endStreet "Main", endHouse "5", endFloor "2" and endExtra "", this gives
			// "Main, 5,2". Only the street uses ", "; later parts use "," with no space.
			items.get(0).subtitle = (!((MainActivity) activity).order.endStreet
					.equals("")) ? ((MainActivity) activity).order.endStreet + ", "
					+ ((MainActivity) activity).order.endHouse
					: ((MainActivity) activity).order.endHouse;
			if (!((MainActivity) activity).order.endFloor.equals(""))
				items.get(0).subtitle = items.get(0).subtitle + ","
						+ ((MainActivity) activity).order.endFloor;
			if (!((MainActivity) activity).order.endExtra.equals(""))
				items.get(0).subtitle = items.get(0).subtitle + ","
						+ ((MainActivity) activity).order.endExtra;
		}
		i=1;
		items.get(i).subtitle=getString(R.string.NotSelect);
			
		// i tracks the index of the current row: 2 is the time row, whose subtitle is left alone.
		// With the tariff row shown the pay row is at index 4, without it at index 3, matching the
		// rows onCreateView adds.
		i=2;
		if (AppConfig.hideTariffsMainButton == 0) {
			i++;
			items.get(3).subtitle="";
			items.get(3).subtitle+=((TMainClassApp) activity.getApplication())
					.getTariffName(((MainActivity) activity).order.tariffName);
			// A non-empty history appends InfoMessage65 after the tariff name.
			if (((MainActivity) activity).order.history.size() > 0) {
				items.get(3).subtitle += activity.getString(R.string.InfoMessage65);
			}
		}
		if (AppConfig.hideTypePayButton == 0) {
			i++;
		// priority holds a drawable id for the row icon; card_pay_off is the default before
		// paymentType is checked.
		items.get(i).priority = R.drawable.card_pay_off;	
		if (((MainActivity) activity).order.paymentType.equals("card")) {
			if (((MainActivity) activity).order.cardCaption.indexOf("MASTER")>0) {
				items.get(i).priority = R.drawable.mastercard_big;
			} else if (((MainActivity) activity).order.cardCaption.indexOf("VISA")>0) {
				items.get(i).priority = R.drawable.visa_big;
			} else {
				items.get(i).priority = R.drawable.other_card;
			}
			String subt = "";
			// The subtitle is the caption text before "["; for example "VISA 1234 [x]" gives "VISA
			// 1234 ", and a caption with no "[" gives "".
			if (((MainActivity) activity).order.cardCaption.indexOf("[")>0) {
				subt = ((MainActivity) activity).order.cardCaption.substring(0, ((MainActivity) activity).order.cardCaption.indexOf("["));
			} 
			items.get(i).subtitle = subt;
		}
		// Any paymentType other than these four leaves the previous subtitle in place.
		if (((MainActivity) activity).order.paymentType.equals("cash")) {
			items.get(i).subtitle = activity.getResources().getString(R.string.TypePayCash);
		}
		if (((MainActivity) activity).order.paymentType.equals("cashless")) {
			items.get(i).subtitle = activity.getResources().getString(R.string.TypePayCashless);
		}
		if (((MainActivity) activity).order.paymentType.equals("points")) {
			items.get(i).subtitle = activity.getResources().getString(R.string.TypePayPoints);
		}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Disables the button before calling createOrder, so repeat taps cannot start another order;
	 * in this class only the handler's AddNewOrder branch enables it again.
	 */
	View.OnClickListener addOrderListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			FloatingActionButton addorder = (FloatingActionButton)MainMenuFragment.this.view.findViewById(R.id.CloseButton);
			addorder.setEnabled(false);
			((MainActivity) activity).createOrder();
		}
	};

	final int typeOne = 1;
	/**
	 * Sent to mFindAddr as the TypeAddress extra; these equal the request codes 2 and 3 used for
	 * the same two rows.
	 */
	final int pickupAddressType = 2;
	final int stopAddressType = 3;

	EditText inputField = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.main_form_menu, container, false);
		// The rows refreshList fills, in its order: pickup, stop, time, tariff and pay type unless
		// hidden, then the passenger.
		items.clear();
		items.add(new ListEntry(0, getString(R.string.HintStartAdr), R.drawable.point_marker));
		items.add(new ListEntry(1, getString(R.string.HintStopAdr), R.drawable.point_marker));
		items.add(new ListEntry(2, getString(R.string.SelTime), android.R.drawable.ic_menu_recent_history));
		if (AppConfig.hideTariffsMainButton == 0) items.add(new ListEntry(3, getString(R.string.InfoMessage22), R.drawable.ic_standard_car));
		if (AppConfig.hideTypePayButton == 0) items.add(new ListEntry(4, getString(R.string.MainMenuTypePay), R.drawable.card_pay_off));
		items.add(new ListEntry(5, getString(R.string.InfoMessage62), R.drawable.profile));
		// The adapter must exist before refreshList runs, since refreshList ends with
		// notifyDataSetChanged on it.
		adapter = new EquipmentAdapter(activity, items);
		ListView lvMain = (ListView) view.findViewById(R.id.lvMain);
		lvMain.setAdapter(adapter);
        lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
									long id) {
              	  // Clicks are dispatched by the row's id, not its position, because hidden rows
              	  // shift positions; with the tariff row hidden, position 3 holds the pay row with
              	  // id 4.
              	  int rowId = items.get(position).id;

					if (rowId == 0 ) {
						Intent myIntent = new Intent(activity, mFindAddr.class);
						myIntent.putExtra("TypeAddress", pickupAddressType);
						// The current order fields go out under the same keys that request code 2
						// reads back, so the address screen opens prefilled.
						myIntent.putExtra("AdminRegion", ((MainActivity) activity).order.startHouse);
						myIntent.putExtra("CountryName", ((MainActivity) activity).order.startStreet);
						myIntent.putExtra("CountryFullName",((MainActivity) activity).order.startDistrict);
						myIntent.putExtra("Lat", "" + ((MainActivity) activity).order.pickupLatitude);
						myIntent.putExtra("Lon", "" + ((MainActivity) activity).order.pickupLongitude);
						myIntent.putExtra("LocalityName", ((MainActivity) activity).order.endStreet);
						myIntent.putExtra("PremiseNumber", ((MainActivity) activity).order.endFloor);
						myIntent.putExtra("ShortName", ((MainActivity) activity).order.endDistrict);
						myIntent.putExtra("ThoroughfareName",((MainActivity) activity).order.endHouse);
						myIntent.putExtra("Porch", ((MainActivity) activity).order.endExtra);
						myIntent.putExtra("Comment", ((MainActivity) activity).order.startExtra);
						startActivityForResult(myIntent, 2);
					}
			
					if (rowId == 1 ) {
						Intent myIntent = new Intent(activity, mFindAddr.class);
						myIntent.putExtra("TypeAddress", stopAddressType);
						startActivityForResult(myIntent, 3);
					}
					if (rowId == 2 ) {
						activity.showDialog(1);
					}

					if (rowId == 3 ) {
						Intent myIntent = new Intent(activity, mAddOptEquip.class);
						// "uuid_tarif" and "Requirements" are the keys that request code 4 reads
						// back into the order.
						myIntent.putExtra("uuid_tarif", ((MainActivity) activity).order.tariffName);
						myIntent.putExtra("Requirements", ((MainActivity) activity).order.history);
						startActivityForResult(myIntent, 4);
					}

					if (rowId == 4 ) {
						activity.showDialog(((MainActivity) activity).paymentDialogId);
					}

					if (rowId == 5) {
						activity.showDialog(((MainActivity) activity).passengerDialogId);
					}

		
			}
		  });	
		  
        FloatingActionButton closeb = (FloatingActionButton)view.findViewById(R.id.CloseButton);
        closeb.setTag(1);
        closeb.setOnClickListener(addOrderListener);

		// Fills subtitles and icons from the current order before the view is first shown; it
		// needs items already populated above.
		refreshList();
		return view;
	}
	
	@Override
	public void onPause() {
		super.onPause();
    }

	@Override
    public void onResume() {
        super.onResume();
    }
	
	@Override
	  public void onDestroy() {
		// Removes every child of the container holding this layout, not only this layout, before
		// the base teardown.
		ViewGroup parentViewGroup = (ViewGroup)view.getParent();
		if(parentViewGroup != null)
		  parentViewGroup.removeAllViews();
		super.onDestroy();
	 }
}
