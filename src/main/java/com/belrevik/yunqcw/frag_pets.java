/*
 * Shows a list of captions, each joining two spinner choices, for one entry of a JSON
 * configuration, and broadcasts the edited result. The lifecycle matches frag_buysell: the
 * constructor puts the position and entry number into the arguments and the JSON text into a
 * static field, then onActivityCreated reads them back and calls setlist, which fills both
 * spinners, the checkbox and mdata. The add and delete buttons edit mdata in place and refresh the
 * adapter. The save button sends getsave's numbered key list with action qcw_receiver_save, and
 * every button returns early while mdata is null.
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
 public class frag_pets extends Fragment {
    private View rootView;
    public ListView lv;
    private myadapter myadap;
    /**
     * Created by setlist and shared with myadap as the same object; it stays null when the JSON
     * text is empty.
     */
    private List<litem> mdata;
    private CheckBox ck1;
    private Spinner sp1;
    private Spinner sp2;
    public json_config jc;
    public static final String RECEIVER_ACTION = "qcw_receiver_save";
    public PopupWindow popupWindow = new PopupWindow();
    private String name1="";                //json里对应的名称
    private String name2="";                //json里对应的名称
    private String name3="";                //json里对应的名称
    private String name4="";                //json里对应的名称
    private String name5="";                //json里对应的名称
    private int zone;                       //配置栏的位置
    private int fty;                        //json里对应的属性节点号
    /**
     * Static and separate from frag_buysell's field; shared by every frag_pets instance and
     * replaced by each call of the three-argument constructor.
     */
    public static String js;
    @SuppressLint("ValidFragment")
    //传递给fragment:配置json,配置栏位置,json中对应该项功能的序号
    public frag_pets(String jstring, int dz,int df){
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
     * Used on recreation by the system; zone and fty then come back from the arguments, and js
     * keeps the static field's current value.
     */
    public frag_pets(){ super(); }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
        rootView =inflater.inflate(R.layout.view_list_pet,container,false);
        lv=rootView.findViewById(R.id.lv);
        ck1=rootView.findViewById(R.id.ck);
        sp1=rootView.findViewById(R.id.sp1);
        sp2=rootView.findViewById(R.id.sp2);


        Button savebt=rootView.findViewById(R.id.savebt);
        savebt.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                if(mdata==null) return;         //配置为空时没有列表
                String savelist=getsave();
                Intent intent =new Intent(RECEIVER_ACTION);
                intent.putExtra("save",savelist);
                getActivity().sendBroadcast(intent);
                Toast.makeText(getActivity(), "保存设置", Toast.LENGTH_SHORT).show();
            }
        });
        //添加新按钮
        Button addbt=rootView.findViewById(R.id.addbt);
        addbt.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                if(mdata==null) return;
                int isin=0;
                // The row caption is the two selections joined with a hyphen, e.g. "A" and "B"
                // give "A-B".
                String sline1=sp1.getSelectedItem().toString();
                String sline2=sp2.getSelectedItem().toString();
                //重复检查
                for (int i = 0; i < mdata.size(); i++) {
                    litem lt = mdata.get(i);
                    // Whole captions are compared case-insensitively, so the same first choice may
                    // appear again with a different second choice.
                    if(lt.cap.equalsIgnoreCase(sline1+"-"+sline2)){
                        isin=1;
                        Toast.makeText(getActivity(),"已经有重复的添加了，先删除原来的",Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                if (isin==0) {
                    try {
                        litem line = new litem(sline1+"-"+sline2);
                        // Added at the top; getsave numbers rows in list order, so this row
                        // becomes key 0 on the next save.
                        mdata.add(0, line);
                        myadap.notifyDataSetChanged();
                        Toast.makeText(getActivity(), "添加成功！", Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }//end onclick
        });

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
                            // valid while items are removed.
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
        zone=getArguments().getInt("zone");
        // Read from the arguments so a fragment rebuilt through the empty constructor still finds
        // its entry.
        fty=getArguments().getInt("fty");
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
        // Writes one object per row, keyed by name1 plus the row index, then a count object keyed
        // by name1 plus "count". For example, name1 "p" with rows "A-B" and "C-D" gives
        // {"savelist":[{"p0":"A-B"},{"p1":"C-D"},{"pcount":"2"}]}, plus the checkbox object when
        // it has a tag. With no rows the list holds only {"pcount":"0"}.
        String savelist="";
        String cnvalue="";
        int nc=0;
        //取得列表内容
        for(int k=0;k<mdata.size();k++){
            litem line = mdata.get(k);
            //遇到空记录就停止
            if(line.getcap().isEmpty()){
                break;
            }
            if(k==mdata.size()-1){
                cnvalue=line.getcap();
                savelist+="{\""+name1+k+"\":\""+cnvalue+"\"}";
                nc++;
            }
            else{
                cnvalue=line.getcap();
                savelist+="{\""+name1+k+"\":\""+cnvalue+"\"},";
                nc++;
            }
        }
        // Needed when the loop stopped at an empty caption, since the row before it was written
        // with a trailing comma.
        if((savelist.length()>0) && savelist.substring(savelist.length()-1).equals(",")){
            savelist=savelist.substring(0,savelist.length()-1);
        }
        //先判断非空
        if(nc>0) savelist+=",{\""+name1+"count\":\""+nc+"\"}";
        else savelist+="{\""+name1+"count\":\"0\"}";
        //checkbox对象有定义时
        if(ck1.getTag()!=null && !(""+ck1.getTag()).isEmpty()){
            String zk="0";
            if(ck1.isChecked()) zk="1";
            savelist+=",{\""+ck1.getTag()+"\":"+zk+"}";
        }
        savelist="{\"savelist\":["+savelist+"]}";
        return savelist;
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////////////////
//加载配置信息

    public void setlist(){
        // Nothing is built for empty JSON text, so mdata stays null.
        if(js.isEmpty()){return;}
        mdata = new ArrayList<litem>();
        //分析json对象
        try{
            Log.v("json:",js);
            JSONObject jsobj = new JSONObject(js);
            // Takes the first entry of "sets" whose "ty" equals fty; the bound length()-1 leaves
            // the last entry of the array unexamined.
            for(int i=0;i<jsobj.getJSONArray("sets").length()-1;i++){
                JSONObject fields=(JSONObject)jsobj.getJSONArray("sets").get(i);
                if(fields.getInt("ty")==fty){
                    name1=fields.getString("petna");
                    // "selectpets" is a comma list that fills the first spinner directly; "petval"
                    // holds saved captions separated by "&", one row each.
                    String[] temp1=fields.getString("selectpets").split(",");
                    // An empty "petval" gives no rows, and getsave then saves a count of 0.
                    String[] temp2=fields.getString("petval").isEmpty()? new String[0] : fields.getString("petval").split("&");
                    ck1.setText(fields.getString("ckna"));
                    ck1.setTag(fields.getString("cks"));
                    ck1.setChecked(fields.getBoolean("ck"));
                    ArrayAdapter spAdapter1;
                    // Stays null when fty is neither 7 nor 8, leaving the second spinner without
                    // an adapter.
                    ArrayAdapter spAdapter2=null;
                    //配置下拉框
                    spAdapter1= new ArrayAdapter<String>(getContext(),
                            android.R.layout.simple_spinner_dropdown_item, temp1);
                    if(fty==7){
                        //下拉框添加子菜单
                        spAdapter2= ArrayAdapter.createFromResource(getContext(),
                                R.array.petmaps, android.R.layout.simple_spinner_dropdown_item);
                    }else if(fty==8){
                        //下拉框添加子菜单
                        spAdapter2= ArrayAdapter.createFromResource(getContext(),
                                R.array.marketmap, android.R.layout.simple_spinner_dropdown_item);
                    }
                    //把下拉菜单对象放布局中
                    sp1.setAdapter(spAdapter1);
                    sp2.setAdapter(spAdapter2);
                    //循环生成列表成员
                    for(int k=0;k<temp2.length;k++){
                        litem line = new litem(temp2[k]);
                        mdata.add(line);
                    }
                    break;
                }

            }
        }catch(JSONException e){
            e.printStackTrace();
        }
        // The adapter gets mdata itself, so the button handlers can edit the list and just notify.
        myadap = new myadapter(getActivity(), mdata);
        myadap.notifyDataSetChanged();
        lv.setAdapter(myadap);
    }



    /////////////////////////////////////////////////////////////////////////////////////////
    //独立出来自定义的list子类，对应的item
    class litem {
        /**
         * One row of this list; only the caption and the checked flag are set, and id and nub stay
         * null here.
         */
        private String id;
        private String nub;
        private String cap;         //显示的名称
        private Boolean ck;         //是否选择

        public litem(){}
        public litem(String caption) throws JSONException {
            this.cap=caption;

            // New rows start unchecked, which the delete button relies on.
            this.ck=false;
        }
        public void setcap(String caption){ this.cap=caption;}
        public void setck(Boolean ckbox){ this.ck=ckbox;}
        public String getcap(){ return cap;}
        public boolean getck(){ return ck;}

    }

    /**
     * Adapter over the fragment's rows, holding the same list object the fragment edits.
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
            // view's tag.
            if(convertView==null){
                convertView =minflater.inflate(R.layout.pet_items,parent ,false);
                vi =new Viewitem();
                vi.cap =convertView.findViewById(R.id.txt1);
                vi.ck=convertView.findViewById(R.id.ck1);
                convertView.setTag(vi);
            }else{
                vi =(Viewitem)convertView.getTag();
            }
            final litem item = mdata.get(position);
            vi.cap.setText(item.getcap());
            //tag与当前名称不同时才重新设置监听
            if(vi.ck.getTag() != item.getcap()){
                vi.ck.setTag(item.getcap() );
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
            // value back while the box shows that state.
            vi.ck.setChecked(item.getck());
            return convertView;
        }
        //代表每一项item的控件
        private class Viewitem{
            TextView cap;
            CheckBox ck;

        }
    }

}//end fragment
