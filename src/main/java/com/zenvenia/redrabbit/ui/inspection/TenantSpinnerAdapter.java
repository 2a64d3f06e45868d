/*
 * Supplies spinner rows for a list of tenants plus one trailing "Other" row. Each tenant row is
 * inflated with the tenant's name and status, and the last row uses a separate layout.
 */
package com.zenvenia.redrabbit.ui.inspection;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.model.Tenant;

import java.util.ArrayList;
import java.util.List;

class TenantSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
    private List<Tenant> tenants = new ArrayList<>();
    private LayoutInflater inflater;

    public TenantSpinnerAdapter(Context context, List<Tenant> tenantsList) {
        this.tenants = tenantsList;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // One extra slot for "Other": with 3 tenants the count is 4, positions 0–2 are tenants and
        // 3 is "Other".
        return tenants.size()+1;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    @Override
    public Object getItem(int position) {
        // The last position yields the String "Other" instead of a Tenant, so callers must check
        // the type.
        return position < getCount()-1 ? tenants.get(position) : "Other";
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // A new view is inflated on every call; convertView is not reused.
        if (position == (getCount()-1)) {
            return inflater.inflate(R.layout.list_item_tenant_other, parent, false);
        }

        View root = inflater.inflate(R.layout.list_item_tenant, parent, false);
        Tenant tenant = tenants.get(position);
        TextView tenantName = root.findViewById(R.id.tenant_full_name);
        TextView tenantStatus = root.findViewById(R.id.tenant_status);
        tenantName.setText(tenant.getFullName());
        tenantStatus.setText(tenant.getStatus());
        return root;
    }
}
