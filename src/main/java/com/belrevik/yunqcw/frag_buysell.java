/*
 * Shows an editable list of item ids with quantities for one entry of a JSON configuration, and
 * broadcasts the edited result. The constructor keeps the JSON text in a static field and puts the
 * position and entry number into the fragment arguments. onCreateView builds the views and button
 * handlers. onActivityCreated then reads the arguments back, opens the json_config lookup and
 * calls setlist, which fills mdata, the spinner and the checkbox from the entry whose "ty" equals
 * fty. The add and delete buttons change mdata in place and refresh the adapter, and the save
 * button turns mdata and the checkbox into a JSON string sent with action qcw_receiver_save.
 */
package com.belrevik.yunqcw;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
 public class frag_buysell extends Fragment {
    private View rootView;
    public ListView lv;
    private myadapter myadap;
    /**
     * Rows of the list, created by setlist and handed to myadap as the same object, so add, delete
     * and update edit this one list and only need notifyDataSetChanged afterwards. It stays null
     * while the JSON text is empty, and every button handler returns early in that case.
     */
    private List<litem> mdata;
    private CheckBox ck1;
    private Spinner sp1;
    private EditText t1;
    /**
     * Lookup between item names and ids, created in onActivityCreated; the add button and the
     * litem constructor both call it, so rows can only be built after that point.
     */
    public json_config jc;
    /**
     * frag_pets declares the same action string, so a receiver registered for it gets saves from
     * both fragments.
     */
    public static final String RECEIVER_ACTION = "qcw_receiver_save";
    public PopupWindow popupWindow = new PopupWindow();
    private String name1="";                //json里对应的名称
    private String name2="";                //json里对应的名称
    private String name3="";                //json里对应的名称
    private String name4="";                //json里对应的名称
    private String name5="";                //json里对应的名称
    private int zone;                       //配置栏的位置
    /**
     * Also picks the spinner's string array in setlist: each of 3, 4, 5 and 6 maps to one resource
     * array.
     */
    private int fty;                        //json里对应的属性节点号
    /**
     * Static, so one value is shared by every frag_buysell instance and each call of the
     * three-argument constructor replaces it; unlike zone and fty it is not put into the
     * arguments.
     */
    public static String js;
    @SuppressLint("ValidFragment")
    //传递给fragment:配置json,配置栏位置,json中对应该项功能的序号
    public frag_buysell(String jstring, int dz,int df){
        super();
        js=jstring;
        this.zone=dz;
        fty=df;
        //位置和序号也放进参数，系统重建fragment时（旋转屏幕、进程恢复）用空构造，再从参数取回
        Bundle args=new Bundle();
        args.putInt("zone",dz);
        args.putInt("fty",df);
        setArguments(args);
        Log.v("buyselljs:",jstring);
    }
    /**
     * Used when the system recreates the fragment; zone and fty then come from the arguments saved
     * by the other constructor, and js keeps whatever the static field holds.
     */
    public frag_buysell(){ super(); }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
        rootView =inflater.inflate(R.layout.view_list_buysell,container,false);
        lv=rootView.findViewById(R.id.lv);
        ck1=rootView.findViewById(R.id.ck);
        sp1=rootView.findViewById(R.id.sp1);
        t1=rootView.findViewById(R.id.ed);

        Button savebt=rootView.findViewById(R.id.savebt);
        savebt.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                if(mdata==null) return;         //配置为空时没有列表
                // The text built by getsave is sent as the "save" extra of a broadcast; the
                // fragment itself stores nothing.
                String savelist=getsave();
                Intent intent =new Intent(RECEIVER_ACTION);
                intent.putExtra("save",savelist);
                getActivity().sendBroadcast(intent);
                Toast.makeText(getActivity(), "保存设置", Toast.LENGTH_SHORT).show();
            }
        });
        //添加按钮//////////////////////////////////////////////////////////////////////////////////
        Button addbt=rootView.findViewById(R.id.addbt);
        addbt.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                if(mdata==null) return;
                // Set to 1 when the chosen item is already in the list, which blocks the add.
                int isin=0;
                String sline=sp1.getSelectedItem().toString();
                int n=0;
                //查询下拉框所选物品对应的id
                try {
                    // If the lookup throws, n stays 0 and the row is added with id 0.
                    n = jc.get_id(sline);
                }catch (JSONException e){
                    e.printStackTrace();
                }
                int total1=0;
                try {
                    // The quantity must parse as an int, e.g. "12" gives 12; empty or non-numeric
                    // text such as "abc" shows a warning and adds nothing. This check runs before
                    // the duplicate check.
                    total1 = Integer.parseInt(t1.getText().toString());
                }catch (Exception e){
                    Toast.makeText(getActivity(),"请输入数量要数字类型",Toast.LENGTH_LONG).show();
                    return;
                }
                //重复检查
                for (int i = 0; i < mdata.size(); i++) {
                    litem lt = mdata.get(i);
                    // Rows are matched by id only, so adding the same item again with another
                    // quantity is refused until the old row is deleted.
                    if(lt.getid().equalsIgnoreCase(String.valueOf(n))){
                        isin=1;
                        Toast.makeText(getActivity(),"已经有重复的物品添加了，先删除原来的物品",Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                if (isin==0) {
                    try {
                        litem line = new litem(String.valueOf(n), String.valueOf(total1));
                        // New rows go to the top, index 0, and getsave writes them in that order.
                        mdata.add(0, line);
                        myadap.notifyDataSetChanged();
                        Toast.makeText(getActivity(), "添加物品成功！", Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }//end onclick
        });
        //////////////////////////////////////////////////////////////////////////////////////////////
        Button delbt=rootView.findViewById(R.id.delbt);
        delbt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mdata==null) return;
                int n=0;
                //先统计一次状态判断有多少要删
                for (int i = 0; i < mdata.size(); i++) {
                    litem lt = mdata.get(i);
                    if(lt.getck()) n++;
                }
                if(n==0){
                    Toast.makeText(getActivity(),"请选择要删除的列表勾起来",Toast.LENGTH_LONG).show();
                }else if(n>0){
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("提示");
                    builder.setMessage("你确定要删除这"+n+"条记录吗?");

                    builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int yorn) {
                            //不做任何事
                        }
                    });
                    builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int yorn) {
                            //从最后的次序对自动变化的list进行删除操作////////////////////////////////////////////////////////////////////////////////
                            // Walking from the end keeps the indexes of the items not yet visited
                            // valid while items are removed. Checked state is read again here, at
                            // confirmation time, not taken from the count shown in the dialog.
                            for (int i = mdata.size()-1; i >=0; i--) {
                                litem lt = mdata.get(i);
                                if(lt.getck()){
                                    mdata.remove(i);
                                    myadap.notifyDataSetChanged();
                                }
                            }
                            //////////////////////////////////////////////////////////////////////////////////////////////////////////////
                        }
                    });
                    builder.show();

                    }
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // Read from the arguments instead of relying on the constructor, so a fragment rebuilt
        // through the empty constructor still knows its entry.
        zone=getArguments().getInt("zone");
        fty=getArguments().getInt("fty");
        // Must exist before setlist runs, because every litem built there asks jc for its display
        // name.
        jc = new json_config(getActivity(), "object.dat");
        Log.v("produce:","CALL setlist");
        setlist();
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
    }



    ///////////////////////////////////////////////////////////////////////////////////////////
    //返回选定的信息写给json
    public String getsave(){
        // Builds two parallel comma-separated lists from mdata in row order: ids under the key
        // name1 and quantities under name2. For example, rows (101, 3) and (205, 10) with name1
        // "a" and name2 "b" give {"savelist":[{"a":"101,205"},{"b":"3,10"}]}, plus the checkbox
        // object when it has a tag. An empty list gives empty strings for both values.
        String savelist1="";
        String savelist2="";
        String finallist1="";
        String finallist2="";
        //生成id列表和数量列表
        for(int k=0;k<mdata.size();k++){
            litem line = mdata.get(k);
            // The last row is written without a comma, so the loop itself never leaves a trailing
            // one.
            if(k==mdata.size()-1){
                savelist1+=line.getid();
                savelist2+=line.getnub();
            }else{
                savelist1+=line.getid()+",";
                savelist2+=line.getnub()+",";
            }

        }
        finallist1=savelist1;
        finallist2=savelist2;
        //去掉尾部逗号
        if((savelist1.length()>0) && savelist1.substring(savelist1.length()-1).equals(",")){
            finallist1=savelist1.substring(0,savelist1.length()-1);
        }
        if((savelist2.length()>0) && savelist2.substring(savelist2.length()-1).equals(",")){
            finallist2=savelist2.substring(0,savelist2.length()-1);
        }
        String jsonobj1="{\""+name1+"\":\""+finallist1+"\"}";
        String jsonobj2="{\""+name2+"\":\""+finallist2+"\"}";
        String others="";
        //checkbox对象有定义时
        if(ck1.getTag()!=null && !(""+ck1.getTag()).isEmpty()){
            String zk="0";
            if(ck1.isChecked()) zk="1";
            others=",{\""+ck1.getTag()+"\":"+zk+"}";
        }
        return "{\"savelist\":["+jsonobj1+","+jsonobj2+others+"]}";
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////////////////
//加载配置信息

    public void setlist(){
        // Nothing is built for empty JSON text, so mdata stays null and the buttons do nothing.
        if(js.isEmpty()){return;}
        mdata = new ArrayList<litem>();
        //分析json对象
        try{
            Log.v("json:",js);
            JSONObject jsobj = new JSONObject(js);
            // Takes the first entry of "sets" whose "ty" equals fty; the bound length()-1 means
            // the last entry of the array is never examined. If none matches, the list stays empty
            // and the spinner, checkbox and names keep their previous values.
            for(int i=0;i<jsobj.getJSONArray("sets").length()-1;i++){
                JSONObject fields=(JSONObject)jsobj.getJSONArray("sets").get(i);
                if(fields.getInt("ty")==fty){
                    name1=fields.getString("na1");
                    name2=fields.getString("na2");
                    // arg1 and arg2 are parallel comma lists, e.g. "101,205" and "3,10" give rows
                    // (101, 3) and (205, 10). An empty arg1 gives no rows, because splitting ""
                    // would yield one empty id.
                    String[] temp1=fields.getString("arg1").isEmpty()? new String[0] : fields.getString("arg1").split(",");
                    String[] temp2=fields.getString("arg2").split(",");
                    ck1.setText(fields.getString("ckna"));
                    ck1.setTag(fields.getString("cks"));
                    ck1.setChecked(fields.getBoolean("ck"));
                    // Stays null for any fty outside 3 to 6, and the spinner then gets no adapter.
                    ArrayAdapter spAdapter=null;
                    //配置物品下拉框
                    if(fty==3){
                        //下拉框添加子菜单
                        spAdapter= ArrayAdapter.createFromResource(getContext(),
                                R.array.wine, android.R.layout.simple_spinner_dropdown_item);
                    }
                    if(fty==4){
                        //下拉框添加子菜单
                        spAdapter= ArrayAdapter.createFromResource(getContext(),
                                R.array.buyitems, android.R.layout.simple_spinner_dropdown_item);
                    }
                    if(fty==5){
                        //下拉框添加子菜单
                        spAdapter= ArrayAdapter.createFromResource(getContext(),
                                R.array.petsell, android.R.layout.simple_spinner_dropdown_item);
                    }
                    if(fty==6){
                        //下拉框添加子菜单
                        spAdapter= ArrayAdapter.createFromResource(getContext(),
                                R.array.toolsell, android.R.layout.simple_spinner_dropdown_item);
                    }
                    //把下拉菜单对象放布局中
                    sp1.setAdapter(spAdapter);
                    //循环生成列表成员
                    for(int k=0;k<temp1.length;k++){
                        litem line = new litem(temp1[k],temp2[k]);
                        mdata.add(line);
                    }
                    break;
                }

            }
        }catch(JSONException e){
            e.printStackTrace();
        }
        // The adapter gets mdata itself, which is what lets the button handlers and update change
        // the list directly.
        myadap = new myadapter(getActivity(), mdata);
        myadap.notifyDataSetChanged();
        lv.setAdapter(myadap);
    }

    /**
     * Rebuilds the rows from js without touching the spinner, checkbox or names, and reuses the
     * same mdata so the existing adapter stays valid. It uses the same search as setlist, last
     * entry of "sets" excluded, and returns at once if setlist has not yet created mdata.
     */
    public void update(){
        if(js.isEmpty() || mdata==null ){return;}
        // Clearing before parsing means a parse error leaves the list empty.
        mdata.clear();
        //分析json对象
        try{
            JSONObject jsobj = new JSONObject(js);
            for(int i=0;i<jsobj.getJSONArray("sets").length()-1;i++){
                JSONObject fields=(JSONObject)jsobj.getJSONArray("sets").get(i);
                if(fields.getInt("ty")==fty){
                    String[] temp1=fields.getString("arg1").isEmpty()? new String[0] : fields.getString("arg1").split(",");
                    String[] temp2=fields.getString("arg2").split(",");
                    //循环生成列表成员
                    for(int k=0;k<temp1.length;k++){
                        // These are new litem objects, so getView rebinds each row's checkbox
                        // listener on the next draw.
                        litem line = new litem(temp1[k],temp2[k]);
                        mdata.add(line);
                    }
                    break;
                }

            }
        }catch(JSONException e){
            e.printStackTrace();
            return;
        }
        myadap.notifyDataSetChanged();
    }
    /////////////////////////////////////////////////////////////////////////////////////////
    //独立出来自定义的list子类，对应的item
    class litem {
        /**
         * One row: the id and quantity as strings, the display name looked up from the id, and the
         * checked flag that the delete button reads.
         */
        private String id;          //物品id
        private String nub;         //存放数字
        private String cap;         //显示的物品名称
        private Boolean ck;         //是否选择

        public litem(){}
        public litem(String ids,String nub) throws JSONException {
            this.id=ids;
            this.nub=nub;
            //取得物品名用于显示
            try {
                // Any failure, including an id that is not a number, gives an empty display name
                // instead of an exception.
                this.cap=jc.get_name(Integer.parseInt(ids));
            }catch (Exception e){
                this.cap="";
            }
            // New rows start unchecked.
            this.ck=false;
        }
        public void setnub(String nb){ nub=nb;}
        public void setid(String id){ this.id=id;}
        public void setcap(String caption){ this.cap=caption;}
        public void setck(Boolean ckbox){ this.ck=ckbox;}
        public String getid(){ return id;}
        public String getnub(){ return nub;}
        public String getcap(){ return cap;}
        public boolean getck(){ return ck;}

    }

    /**
     * Adapter over the fragment's rows; it holds the same list object, so changes made by the
     * fragment appear after notifyDataSetChanged.
     */
    class myadapter extends BaseAdapter {
        private LayoutInflater minflater;
        private List<litem> mdata;

        public myadapter(Context context, List<litem> myDataSet){
            minflater =LayoutInflater.from(context);
            this.mdata =myDataSet ;
        }
        @Override
        public int getCount(){ return mdata.size();}
        @Override
        public Object getItem(int position) { return mdata.get(position);}
        @Override
        public long getItemId(int position) { return position; }
        @Override
        public View getView(int position,View convertView,final ViewGroup parent){
            Viewitem vi;
            // Each row view is inflated once and its widgets kept in a Viewitem stored as the
            // view's tag; recycled views reuse them.
            if(convertView==null){
                convertView =minflater.inflate(R.layout.buysell_items,parent ,false);
                vi =new Viewitem();
                vi.cap =convertView.findViewById(R.id.txt1);
                vi.nub=convertView.findViewById(R.id.txt2);
                vi.ck=convertView.findViewById(R.id.ck1);
                convertView.setTag(vi);
            }else{
                vi =(Viewitem)convertView.getTag();
            }
            final litem item = mdata.get(position);
            vi.cap.setText(item.getcap());
            vi.nub.setText(item.getnub());
            //tag与当前项不同时才重新设置监听（update后的新项名称相同，也要重新设置）
            if(vi.ck.getTag() != item){
                vi.ck.setTag(item);
                //事件
                vi.ck.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener(){
                    @Override
                    public void onCheckedChanged(android.widget.CompoundButton ck, boolean bChecked){
                        //是否选择
                        item.setck(bChecked);
                    }
                });
            }
            // Runs after the listener is bound, so any callback writes this item's own stored
            // value back to it while the box shows that state.
            vi.ck.setChecked(item.getck());
            return convertView;
        }
        //代表每一项item的控件
        private class Viewitem{
            TextView cap;
            CheckBox ck;
            TextView nub;

        }
    }

}//end fragment
