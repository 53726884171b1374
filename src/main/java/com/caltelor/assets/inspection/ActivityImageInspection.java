/*
 * Shows one asset photo so the user can rate the asset, tap a spot on the photo and record
 * conditions there, then saves them and attaches the photo to the work order the save returns.
 * onCreate reads the image and asset extras, wires the views in setUpUI, loads the image and fills
 * a horizontal strip with the asset's work orders. A tap stores its point on the DrawImageView and
 * opens a checklist dialog whose checkboxes build the shared conditions_list field. "Save and
 * Close." sends that list with the rating and the tap point, and the response sets lWoID. The
 * photo is then uploaded against lWoID and the strip is reloaded.
 */
package com.caltelor.assets.inspection;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.caltelor.assets.R;
import com.caltelor.assets.gis.GISLayer;
import com.caltelor.assets.hwmPopupAssetWebView;
import com.caltelor.assets.tasks.GetMemberData;
import com.caltelor.assets.tasks.GetMemberDataA;
import com.caltelor.assets.tasks.GetWorkOrdersByModule;
import com.caltelor.assets.tasks.SaveAssetConditionAndRating;
import com.caltelor.assets.tasks.UploadPhotoTask_a;
import com.caltelor.assets.upload.ImageLoader;
import com.caltelor.assets.upload.UploadActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the upload callback so that uploadFileBase64 can register this activity as the
 * listener of each upload task it starts.
 */
public class ActivityImageInspection extends AppCompatActivity  implements UploadPhotoTask_a.OnUploadPhotoCompleted1 {

    private ActionBar actionbar;
    public ImageLoader imageLoader;
    /**
     * Taken from the "id" extra. Any value other than "" loads the image with DisplayImage and
     * uploads the loader's cached copy; "" loads and uploads image_path as a local path.
     */
    private String image_id ;
    private TextView txtRating;
    private Dialog dialog;
    private EditText editComment;
    /**
     * Filled only by getConditions2 with return_code values, kept index-aligned with the list in
     * the next field but one, which holds return_description values.
     */
    private ArrayList<String> stringServiceTypeIDArrayList ;
    private ArrayList<String> stringServiceTypeArrayList ;
    private ArrayList<String> stringServiceTypeCODEArrayList ;
    /**
     * Rebuilt by getConditionsA on each fetch, starting with a single empty entry.
     */
    ArrayList<String> stringArrayList;
    private EditText txtComments;
    /**
     * Check-mark bitmap handed to the DrawImageView on every touch event.
     */
    private Bitmap bitmap2 ;
    private DrawImageView imageView;
    /**
     * Set from the touched view on each touch. The save button reads the tap point from it, and
     * that button can only appear after a touch has opened the dialog.
     */
    DrawImageView drawView;
    private Handler handler;
    private HorizontalScrollView hsv;
    private LinearLayout llhsv;
    private Button btnSave;
    private LinearLayout llMinus, llPlus;
    private LinearLayout llArrowUp ;

    /**
     * Rating code sent with the save: "1" to "4", matching EXCELLENT, GOOD, FAIR and
     * POOR/CRITICAL. The minus and plus listeners always change it together with the label.
     */
    private String s_asset_rating_value;

    /**
     * Codes chosen for the next save. Checkboxes join them with ","; getConditions2 joins them
     * with ";". Go Back and a completed save reset it to "".
     */
    private String conditions_list;
    private SharedPreferences sharedPreferences1;
    private SharedPreferences.Editor editor1;
    private String image_path;
    private String image_name;
    private String asset_code;
    /**
     * Work order id read from the save response. uploadFileBase64 sends it as the work order the
     * photo attaches to.
     */
    private String lWoID;

    private String asset_id = "";
    private String rating;
    MyCustomAdapter dataAdapter = null;
    /**
     * Separator placed before the next code a checkbox appends: "" while conditions_list is empty,
     * "," after that.
     */
    private String qand = "";
    /**
     * Separator used the same way by getConditions2, switching from "" to ";".
     */
    private String qAnd ;
    private String asset_desc = "";


    /**
     * The upload result is ignored; the activity does nothing when an upload finishes.
     */
    @Override
    public void OnUploadPhotoCompleted1(String result) {

    }

    /**
     * The action bar's up arrow closes this screen instead of navigating to a parent activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * setUpUI must run before the image loads, because it assigns imageView. The listeners read
     * asset_code and the other extras only when clicked, so they see the values set a few lines
     * below. getExtras() must not return null, or the first getString call throws.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_inspection);

        conditions_list = "";
        qAnd = "";
        sharedPreferences1 = getSharedPreferences("login_data", Context.MODE_PRIVATE);
        editor1 = sharedPreferences1.edit();

        actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);

        imageLoader=new ImageLoader(this);

        Intent intent = getIntent();

        setUpUI();

        image_path = intent.getExtras().getString("image_path");
        image_name = intent.getExtras().getString("image_name");
        image_id = intent.getExtras().getString("id");
        asset_code = intent.getExtras().getString("asset_code");
        asset_desc = intent.getExtras().getString("asset_desc");
        asset_id = intent.getExtras().getString("asset_id");
        actionbar.setTitle(asset_desc);


        // A null id also passes this test, so only an id that equals "" takes the local-path
        // branch.
        if (!"".equals(image_id)){
            imageLoader.DisplayImage(image_path, imageView,512);
        } else {
            imageLoader.DisplayImagePath(image_path, imageView,512);
        }


        get_work_orders_horizontal_upload_list();  //Show work orders for this asset

    }


    /**
     * Makes a new bitmap with bmp1's size and config, draws bmp1 and then bmp2 over it at the
     * origin, and returns it. Any part of bmp2 beyond bmp1's bounds is clipped.
     */
    private Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        canvas.drawBitmap(bmp2, new Matrix(), null);
        return bmOverlay;
    }



    /**
     * Looks up the views, sets the starting rating and attaches every click and touch handler. The
     * handlers read the fields when they fire, not when they are attached.
     */
    private void setUpUI() {

        llArrowUp = (LinearLayout) findViewById(R.id.llArrowUp);
        btnSave = (Button) findViewById(R.id.btnSave);
        editComment = (EditText) findViewById(R.id.editComment);
        editComment.setVisibility(View.GONE);
        btnSave.setVisibility(View.VISIBLE);
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        txtRating = (TextView) findViewById(R.id.txtRating);

        imageView = (DrawImageView) findViewById(R.id.SingleView);
        bitmap2 = ((BitmapDrawable)getResources()
                .getDrawable(R.drawable.ic_check_xs)).getBitmap();

        hsv = (HorizontalScrollView) findViewById(R.id.hsv);

        llhsv = findViewById(R.id.llhsv);
        // The code starts at "1" whatever the layout first shows. It only stays matched to the
        // label because each button updates both together.
        s_asset_rating_value = "1";

        llMinus = (LinearLayout) findViewById(R.id.llMinus);
        // Minus steps the label EXCELLENT, GOOD, FAIR, POOR/CRITICAL and wraps back to EXCELLENT,
        // so the code goes 1, 2, 3, 4, 1. Any other text leaves both unchanged.
        llMinus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if ("EXCELLENT".equals(txtRating.getText())) {
                    txtRating.setText("GOOD");
                    s_asset_rating_value = "2";

                } else
                if ("GOOD".equals(txtRating.getText())) {
                    txtRating.setText("FAIR");
                    s_asset_rating_value = "3";
                }else
                if ("FAIR".equals(txtRating.getText())) {
                    txtRating.setText("POOR/CRITICAL");
                    s_asset_rating_value = "4";
                }else
                if ("POOR/CRITICAL".equals(txtRating.getText())) {
                    txtRating.setText("EXCELLENT");
                    s_asset_rating_value = "1";
                }

            }
        });

        llPlus = (LinearLayout) findViewById(R.id.llPlus);
        // Plus walks the same cycle the other way: EXCELLENT wraps to POOR/CRITICAL, then FAIR,
        // GOOD and EXCELLENT, so the code goes 1, 4, 3, 2, 1.
        llPlus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if ("EXCELLENT".equals(txtRating.getText())) {
                    txtRating.setText("POOR/CRITICAL");
                    s_asset_rating_value = "4";

                } else
                if ("POOR/CRITICAL".equals(txtRating.getText())) {
                    txtRating.setText("FAIR");
                    s_asset_rating_value = "3";
                }else
                if ("FAIR".equals(txtRating.getText())) {
                    txtRating.setText("GOOD");
                    s_asset_rating_value = "2";
                }else
                if ("GOOD".equals(txtRating.getText())) {
                    txtRating.setText("EXCELLENT");
                    s_asset_rating_value = "1";
                }

            }
        });


        // Opens the asset's web page in hwmPopupAssetWebView. The base URL comes from the
        // membership_data preferences and the ids from login_data, read at click time so they
        // reflect the latest login.
        llArrowUp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                SharedPreferences sharedPref = getSharedPreferences("membership_data", Context.MODE_PRIVATE);
                String member_url = sharedPref.getString("member_url" , null);

                sharedPref = getSharedPreferences("login_data", Context.MODE_PRIVATE);
                String userCode  = sharedPref.getString("userCode"  , null);
                String memberID  = sharedPref.getString("memberID"  , null);
                String empID     = sharedPref.getString("employeeID" , null);
                String userName  = sharedPref.getString("userName"  , null);

                Intent myIntent = new Intent(getApplicationContext(), hwmPopupAssetWebView.class);
                Bundle bundle = new Bundle();
                bundle.putString("dashboard_mode", "GIS" );
                bundle.putString("asset_id", asset_id );
                bundle.putString("asset_code", asset_code );
                bundle.putString("asset_desc", asset_desc );

                // The page address is member_url followed by the asset view path with the member
                // id, employee id and asset code as query parameters.
                bundle.putString("requested_job_cost_url", member_url + "hwmAsset/hwm_asset_view.asp?mbrID=" + memberID + "&empID=" + empID + "&assetcode=" + asset_code);

                myIntent.putExtras(bundle);
                startActivity(myIntent);
            }

        });

        // FIT_XY stretches the image to the view's bounds, so the stored tap point is in view
        // coordinates, not bitmap pixels.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // Every touch event rebinds the view's asset code, dialog and marker bitmap. Only
        // ACTION_DOWN is consumed; the handler returns false for every other action.
        imageView.setOnTouchListener( new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                drawView =  (DrawImageView)v;
                drawView.asset_code = asset_code;
                // Passes whatever the dialog field holds now, which stays null until
                // getConditions2 has built a dialog.
                drawView.dialog = dialog;
                drawView.setBitmap(bitmap2);

                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    drawView.MotionINT = event.getAction();

                    // The point is stored shifted 15 px up and left. A tap at (100, 200) stores
                    // left 85 and top 185. A tap at x 10 stores left -5, which the save button
                    // later rejects.
                    drawView.left       = event.getX() - (float) 15;
                    drawView.top        = event.getY() - (float) 15;

                    // Starts an async fetch; the conditions dialog opens only when the task calls
                    // back.
                    getConditionsA();

                    // invalidate only schedules a redraw that runs after this handler returns, so
                    // setting drawRect on the next line still takes effect in that draw.
                    drawView.invalidate();
                    drawView.drawRect = true;
                    return true;
                }

                return false;
            }
        });


    }

    /**
     * Fetches the condition list through GetMemberDataA and shows it as a single-choice dialog.
     * Picking a row closes the dialog and appends that row's code to conditions_list.
     */
    private void getConditions2(){
        GetMemberDataA myTask = new GetMemberDataA(this, "conditions_list", "FACILITY", "", new GetMemberDataA.FragmentCallback() {
            @Override
            public void onTaskDone(String output) {
                try {
                    SharedPreferences sharedPref = null;
                    sharedPref = ActivityImageInspection.this.getSharedPreferences("login_data", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();

                    JSONObject jsonMainNode = null;
                    JSONArray  jsonArray    = null;
                    String returnDescription = "";
                    String returnCode = "";

                    jsonMainNode = new JSONObject(output);
                    jsonArray = jsonMainNode.getJSONArray("MemberDataList");

                    String[] desc_items = new String[jsonArray.length() ];
                    ListView lv = new ListView(ActivityImageInspection.this);
                    stringServiceTypeIDArrayList = new ArrayList<String>();
                    stringServiceTypeCODEArrayList = new ArrayList<String>();
                    stringServiceTypeArrayList = new ArrayList<String>();

                    // Cleared so the field never points at an earlier dialog. It is reassigned to
                    // the new dialog below, and that dialog is the one a row click cancels.
                    dialog = null;

                    // Each code and its description go in at the same index i. desc_items feeds
                    // the adapter, so a row's position indexes both lists.
                    for(int i=0; i < jsonArray.length(); i++) {
                        returnCode = jsonArray.getJSONObject(i).getString("return_code" );
                        returnDescription = jsonArray.getJSONObject(i).getString("return_description" );
                        stringServiceTypeIDArrayList.add(returnCode);
                        stringServiceTypeCODEArrayList.add(returnDescription);
                        desc_items[i] = returnDescription;
                    }

                    // attach setOnItemClickListener to listview
                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View container, int position, long id) {
                            String[] code_items = stringServiceTypeIDArrayList.toArray(new String[stringServiceTypeIDArrayList.size()]);
                            String[] desc_items = stringServiceTypeCODEArrayList.toArray(new String[stringServiceTypeCODEArrayList.size()]);
                            String item_code = code_items[position];
                            String item_desc = desc_items[position];

                            if (null != dialog) {
                                dialog.cancel();
                            }
                            // The first pick gives "" + "" + code; later picks are prefixed with
                            // ";". Picking 7 and then 9 gives "7;9".
                            conditions_list = conditions_list + qAnd + item_code;
                            qAnd = ";";
                        }
                    });

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( ActivityImageInspection.this);
                    alertDialogBuilder.setTitle("Select a Service");
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(ActivityImageInspection.this, android.R.layout.simple_list_item_1, android.R.id.text1, desc_items);

                    lv.setAdapter(adapter);
                    alertDialogBuilder.setView(lv);

                    dialog = alertDialogBuilder.create();
                    dialog.show();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        myTask.execute();
    }


    /**
     * Fetches conditions through GetMemberData and builds a dialog with a comment box and one
     * checkbox row per condition. Each tap builds a fresh dialog whose boxes start unchecked.
     * conditions_list still keeps whatever an earlier dialog left in it, unless Go Back or a
     * completed save cleared it.
     */
    private void getConditionsA(){

        GetMemberData myTask = new GetMemberData(this, "conditions_list", "FACILITY", new GetMemberData.FragmentCallback() {
            @Override
            public void onTaskDone(String output) {
                try {

                    JSONObject jsonMainNode = null;

                    jsonMainNode = new JSONObject(output);
                    JSONArray  jsonArray = jsonMainNode.getJSONArray("MemberDataList");
                    stringArrayList = new ArrayList<String>();
                    stringArrayList.add("");

                    final AlertDialog.Builder alert = new AlertDialog.Builder(ActivityImageInspection.this);
                    final View view         = getLayoutInflater().inflate(R.layout.listview_checkbox_custom_comments, null);
                    // Stored in a field because the positive button's handler reads the comment
                    // from it later.
                    txtComments = (EditText) view.findViewById(R.id.etComments);

                    alert.setView(view);
                    alert.setTitle("Select Conditions and Close");

                    // "Save and Close." saves only when both stored coordinates are above 0. With
                    // the 15 px shift, that means the tap was more than 15 px from the image's
                    // left and top edges.
                    alert.setPositiveButton("Save and Close.", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String sNewComment = txtComments.getText().toString();
                            float mTop = drawView.top;
                            float mLeft = drawView.left;

                            if (mLeft > 0 && mTop > 0 ) {
                                saveAssetCondition(sNewComment, mTop, mLeft);
                            } else {
                                alertError( "Please tap on the image first.");
                            }

                            // Here dialog is the clicked DialogInterface, which hides the field of
                            // the same name.
                            dialog.cancel();
                        }
                    });
                    // "Go Back." clears the selection and its separator, so the next dialog starts
                    // from an empty list.
                    alert.setNegativeButton("Go Back.", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            conditions_list = "";
                            qand = "";
                            dialog.cancel();
                        }
                    });


                    // Each row becomes a GISLayer whose code is return_code and whose name is
                    // return_description, starting unselected.
                    ArrayList<GISLayer> conditionList = new ArrayList<GISLayer>();

                    for(int i=0; i < jsonArray.length(); i++) {
                        String gisLayerName        = jsonArray.getJSONObject(i).getString("return_description" ).toString();
                        String s_gisLayerID        = jsonArray.getJSONObject(i).getString("return_code" ).toString();
                        GISLayer vgisLayer = new GISLayer(s_gisLayerID,  gisLayerName, "", false, null);

                        conditionList.add(vgisLayer);
                    }

                    ListView lv = new ListView(ActivityImageInspection.this);
                    // The adapter gets the list of GISLayer rows. Checking a box updates the
                    // GISLayer and conditions_list at once.
                    dataAdapter = new MyCustomAdapter(ActivityImageInspection.this, R.layout.listview_checkbox_row, conditionList);

                    // The list is the ListView inside the inflated dialog layout, so the rows
                    // appear under the comment box.
                    ListView listView = (ListView) view.findViewById(R.id.listView1);
                    listView.setAdapter(dataAdapter);
                    alert.show();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        myTask.execute();
    }


    /**
     * Renders one checkbox row per condition. The constructor copies the list's references into
     * its own list, which getView reads. The GISLayer objects stay shared, so a setSelected call
     * from a click is what the row shows when it is bound again.
     */
    private class MyCustomAdapter extends ArrayAdapter<GISLayer> {

        private ArrayList<GISLayer> conditionList;

        public MyCustomAdapter(Context context, int textViewResourceId, ArrayList<GISLayer> conditionList) {
            super(context, textViewResourceId, conditionList);
            this.conditionList = new ArrayList<GISLayer>();
            this.conditionList.addAll(conditionList);
        }

        /**
         * Caches a row's two child views so a recycled row skips the findViewById calls.
         */
        private class ViewHolder {
            TextView code;
            CheckBox name;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // Only a newly inflated row gets a click listener. The listener reads the layer from
            // the checkbox tag, so on a recycled row it acts on whichever item that row currently
            // shows.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.listview_checkbox_row, null);

                holder = new ViewHolder();
                holder.code = (TextView) convertView.findViewById(R.id.code);
                holder.name = (CheckBox) convertView.findViewById(R.id.checkBox1);
                convertView.setTag(holder);

                holder.name.setOnClickListener( new View.OnClickListener() {
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox) v ;
                        GISLayer layer = (GISLayer) cb.getTag();

                        // Checking appends the code: with an empty list, checking 12 and then 15
                        // gives "12" and then "12,15".
                        if (cb.isChecked()) { //When ADDING
                            Toast.makeText(
                                    ActivityImageInspection.this,
                                    "Condition Selections: " + layer.getCode(),
                                    Toast.LENGTH_LONG).show();

                            layer.setSelected(cb.isChecked());
                            conditions_list = conditions_list + qand + layer.getCode();
                            qand = ",";
                        } else { //REMOVING
                            // Removal splits the list on "," and drops only entries equal to the
                            // code, so other codes and a first entry are handled alike.
                            // Example: "12,15" with 15 unchecked gives "12".
                            conditions_list = removeCondition(conditions_list, layer.getCode());
                            // Once the list becomes empty, the next check must not start with a
                            // comma. For example, unchecking 12 in "12" leaves "", and checking 15
                            // then gives "15", not ",15".
                            qand = "".equals(conditions_list) ? "" : ",";
                            Toast.makeText(
                                    ActivityImageInspection.this,
                                    "Condition Removed",
                                    Toast.LENGTH_LONG).show();

                            layer.setSelected(cb.isChecked());
                        }

                    }
                });
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            GISLayer layer = conditionList.get(position);
            holder.code.setText(" (" +  layer.getCode() + ")");
            holder.name.setText(layer.getName());
            // The check state is restored from the layer on every bind, so a recycled row does not
            // keep the previous item's state.
            holder.name.setChecked(layer.isSelected());
            // The tag ties the checkbox to its current layer, and the shared click listener reads
            // the layer from it.
            holder.name.setTag(layer);

            return convertView;

        }

    }



    /**
     * Splits on ",", skips empty parts and every part equal to code, and joins the rest with ",".
     * "12,,15,12" with code 12 gives "15", and "" gives "".
     */
    private String removeCondition(String list, String code) {
        StringBuilder sb = new StringBuilder();
        for (String part : list.split(",")) {
            if (part.isEmpty() || part.equals(code)) continue;
            if (sb.length() > 0) sb.append(",");
            sb.append(part);
        }
        return sb.toString();
    }

    /**
     * Refuses to save with an error when no condition is selected. Otherwise it sends "0", the
     * asset code, the codes, the comment, the rating code and the tap point as strings.
     */
    private void saveAssetCondition(String comment, Float top, Float left) {

        if ("".equals(conditions_list)) { alertError("You must select a condition first."); return;}
        // Float.toString writes the tap point in decimal form: a top of 185 becomes "185.0".
        String stop = top.toString();
        String sleft = left.toString();

        SaveAssetConditionAndRating myTask = new SaveAssetConditionAndRating(this, "0", asset_code, conditions_list, comment, s_asset_rating_value, stop, sleft, new SaveAssetConditionAndRating.SaveConditionWorkCallback() {
            @Override
            public void onSaveConditionDone(String output) {
                // The selection is cleared before parsing, so it is reset even if the response
                // cannot be read.
                conditions_list = "";
                qand = "";
                // The response must be a JSON array. It is wrapped in an object so it can be read
                // by key; org.json accepts the single-quoted key. A response that fails to parse,
                // or an empty array, skips the upload and the refresh.
                String json = "{'MyAssets':" + output + "}";

                JSONArray jsonArray = null;

                try {
                    jsonArray = new JSONObject(json).getJSONArray("MyAssets");
                    lWoID = jsonArray.getJSONObject(0).getString("return_code");


                    // lWoID must be set before this call, because the upload reads it as the work
                    // order to attach to. A photo shown from its URL is uploaded from the copy
                    // the loader downloaded.
                    uploadFileBase64("".equals(image_id) ? image_path : imageLoader.cachedFile(image_path).getPath());
                    get_work_orders_horizontal_upload_list();  //Show work orders for this asset

                    //Hide Keyboard
                    View view = getCurrentFocus();
                    // The keyboard is hidden only when some view has focus.
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }


                } catch (JSONException e) { }
            }
        });
        myTask.execute();
    }


    /**
     * Shows a modal error that back or an outside tap cannot dismiss. Its only button closes the
     * dialog, since AlertDialog dismisses itself on a button click.
     */
    public void alertError(String message) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(ActivityImageInspection.this);
        alert.setTitle("Error:");
        alert.setMessage(message).setCancelable(false).setNegativeButton("Back to Map", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });

        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }


    /**
     * Loads the asset's work orders for the "CMMS" module into the strip, one tapable column per
     * order. Tapping a column opens UploadActivity with that order's id and module "WO".
     */
    private void get_work_orders_horizontal_upload_list(){

        GetWorkOrdersByModule myTask = new GetWorkOrdersByModule(this, "CMMS", asset_code, new GetWorkOrdersByModule.GetWorkOrdersFragmentCallback() {
            @Override
            public void onGetWorkTaskDone(String output) {
                // The response is wrapped the same way as in the save, so the array can be read by
                // key.
                String json = "{'Conditions':" + output + "}";

                JSONArray jsonArray = null;

                try {
                    // Clearing first keeps repeated loads, from onCreate and after each save, from
                    // stacking duplicate columns.
                    llhsv.invalidate();
                    llhsv.removeAllViews();

                    jsonArray = new JSONObject(json).getJSONArray("Conditions");

                    // One params object is shared by every column: 150 px wide, with the height
                    // wrapping its text.
                    RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(150, LinearLayout.LayoutParams.WRAP_CONTENT);

                    for(int i=0; i < jsonArray.length(); i++) {

                        // Each label is shifted right by three times its row index: row 0 by 0 px,
                        // row 2 by 6 px.
                        int j = i * 3;

                        final String wo_id = jsonArray.getJSONObject(i).getString("so_wo_id" ).toString();
                        String taskDesc = jsonArray.getJSONObject(i).getString("task_desc" ).toString();

                        // org.json returns the text "null" for a JSON null. The loop stops at the
                        // first such row, so no later rows are shown.
                        if ("null".equals(wo_id)) { break;}


                        LinearLayout ll = new LinearLayout(ActivityImageInspection.this);
                        ll.setOrientation(LinearLayout.VERTICAL);
                        ll.setLayoutParams(lparams);

                        ll.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent= new Intent(ActivityImageInspection.this, UploadActivity.class);
                                Bundle bundle = new Bundle();

                                bundle.putString("wosoid", wo_id);
                                bundle.putString("module", "WO" );
                                intent.putExtras(bundle);

                                startActivity(intent);
                            }
                        });

                        llhsv.addView(ll, lparams);

                        TextView t = new TextView(ActivityImageInspection.this);
                        t.setX(j);
                        t.setText("    " + wo_id + "    |");
                        t.setTextSize(17);
                        ll.addView(t);

                        t = new TextView(ActivityImageInspection.this);
                        t.setX(j);
                        t.setText("    " + taskDesc + "   " );
                        t.setTextSize(12);
                        ll.addView(t);


                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        myTask.execute();
    }

    /**
     * Starts the photo upload for image_name against lWoID, so lWoID must already be set. It
     * returns at once with Log.i's byte count, not an upload status, and the "Completed" line is
     * logged when the task starts, not when it ends.
     */
    public int uploadFileBase64( String file_path ){
        UploadPhotoTask_a myTask = new UploadPhotoTask_a(this, file_path  , image_name, "", "WO", lWoID);
        myTask.setOnSelectedListener(this);
        myTask.execute();

        return Log.i("DataOffline_Image " , "Status--> Completed");
    }




}
