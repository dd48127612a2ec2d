/*
 * Adapts a senior's service types to rows, each a button labeled with the type's name. getItem
 * pairs the type at a position with the senior id given to the constructor, so a caller gets both
 * in one ServiceItem.
 */
package com.selvezo.enurse.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.selvezo.dsc.json.ServiceType;
import com.selvezo.enurse.R;

import java.util.List;

public class ServiceTypeAdapter extends BaseAdapter {

    private Context context;

    private int seniorId;

    private List<ServiceType> serviceTypes;

    public ServiceTypeAdapter(Context context, int seniorId, List<ServiceType> serviceTypes) {
        this.context = context;
        this.seniorId = seniorId;
        this.serviceTypes = serviceTypes;
    }

    @Override
    public int getCount() {
        return serviceTypes.size();
    }

    @Override
    public Object getItem(int position) {
        // Builds a new ServiceItem on every call. With an empty list it returns null, though
        // getCount is then 0, so no position is asked for.
        return null == serviceTypes || serviceTypes.isEmpty() ? null : new ServiceItem(seniorId,
                serviceTypes.get(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            convertView = View.inflate(context, R.layout.service_type_item, null);
        }
        // Looked up on every call, recycled or not, since no holder is kept.
        Button itemButton = (Button) convertView.findViewById(R.id.btn_service_type);
        ServiceType serviceType = serviceTypes.get(position);
        itemButton.setText(serviceType.getName());
        return convertView;
    }

    /**
     * A mutable pair of senior id and service type; it holds the same ServiceType reference taken
     * from the adapter's list.
     */
    public static final class ServiceItem {

        private int seniorId;

        private ServiceType serviceType;

        public ServiceItem(int seniorId, ServiceType serviceType) {
            this.seniorId = seniorId;
            this.serviceType = serviceType;
        }

        public void setSeniorId(int seniorId) {
            this.seniorId = seniorId;
        }

        public int getSeniorId() {
            return this.seniorId;
        }

        public void setServiceType(ServiceType serviceType) {
            this.serviceType = serviceType;
        }

        public ServiceType getServiceType() {
            return this.serviceType;
        }
    }
}
