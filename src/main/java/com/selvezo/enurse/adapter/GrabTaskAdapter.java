/*
 * Adapts a list of tasks to rows that each show a senior's photo, name and phone, the service
 * content, a start-end time and an address. getView inflates a row once and keeps its child views
 * in a ViewHolder tag, so recycled rows skip findViewById. Photos come from a Cache by a file name
 * built from the senior id, with a gender drawable as fallback.
 */
package com.selvezo.enurse.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvezo.dsc.json.SeniorInfo;
import com.selvezo.dsc.json.TaskInfo;
import com.selvezo.enurse.R;
import com.selvezo.enurse.util.Cache;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class GrabTaskAdapter extends BaseAdapter {
    private Context context;
    private List<TaskInfo> taskInfos;
    private Cache cache;
    /**
     * Shared by every row. It formats only hours and minutes, in the device's default time zone.
     */
    private SimpleDateFormat simpleDateFormat;

    public GrabTaskAdapter(Context context, List<TaskInfo> taskInfos) {
        this.context = context;
        this.taskInfos = taskInfos;
        cache = new Cache();
        simpleDateFormat = new SimpleDateFormat("HH:mm");
    }

    @Override
    public int getCount() {
        return taskInfos.size();
    }

    @Override
    public TaskInfo getItem(int i) {
        return taskInfos.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if(view == null)
        {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_grab_task, null);
            viewHolder.photo = (ImageView) view.findViewById(R.id.img_grab_task_photo);
            viewHolder.name_phone = (TextView) view.findViewById(R.id.text_grab_task_msg);
            viewHolder.serve_type = (TextView) view.findViewById(R.id.text_grab_task_serve_type);
            viewHolder.time = (TextView) view.findViewById(R.id.text_grab_task_time);
            viewHolder.address = (TextView) view.findViewById(R.id.text_grab_task_address);
            view.setTag(viewHolder);
        }else{
            viewHolder=(ViewHolder)view.getTag();
        }

        TaskInfo taskInfo = getItem(i);
        // A null entry leaves a recycled row showing its previous content.
        if(taskInfo != null)
        {
            SeniorInfo senior = taskInfo.getSenior();
            String gender = senior.getGender();
            // For senior 42 this looks up senior_42.png. Only M, in either case, picks the male
            // image, so any other or null gender gets the female one.
            Bitmap bitmap = cache.loadImage(context, "senior_" + senior.getSeniorId() + ".png");
            if (bitmap == null) {
                if ("M".equalsIgnoreCase(gender)) {
                    viewHolder.photo.setImageResource(R.drawable.elderly_male);
                } else {
                    viewHolder.photo.setImageResource(R.drawable.elderly_female);
                }
            } else {
                viewHolder.photo.setImageBitmap(bitmap);
            }
            StringBuilder msg = new StringBuilder();
            // Two spaces separate name and phone; with no phone the text ends in those spaces.
            msg.append(senior.getDisplayName()).append("  ");
            if(senior.getPhone() != null)
            {
                msg.append(senior.getPhone());
            }
            viewHolder.name_phone.setText(msg.toString());
            viewHolder.serve_type.setText(taskInfo.getContent());
            // Stamps at 8:30 and 10:00 local time show as 08:30-10:00.
            String beginTime = stampToTime(taskInfo.getBeginTime());
            String endTime = stampToTime(taskInfo.getEndTime());
            viewHolder.time.setText(beginTime + "-" + endTime);
            // A null district is treated as empty, so the street line shows alone rather than
            // after the word null.
            String district = "";
            if(senior.getAddress().getDistrict() != null)
            {
                district = senior.getAddress().getDistrict();
            }
            viewHolder.address.setText(district + senior.getAddress().getStreetLine());
        }
        return view;
    }


    private String stampToTime(long stamp)
    {
        return simpleDateFormat.format(new Date(stamp));
    }

    private class ViewHolder{
        ImageView photo;
        TextView  name_phone, serve_type, time, address;
    }
}
