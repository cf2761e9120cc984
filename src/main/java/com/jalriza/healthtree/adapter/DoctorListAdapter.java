package com.jalriza.healthtree.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.adapter.base.DefultAdapter;
import com.jalriza.healthtree.adapter.base.impl.BaseViewHolder;
import com.jalriza.healthtree.domain.Doctor;
import com.jalriza.healthtree.toolbox.ImageUtils;

/**
 * Binds Doctor beans into doctor_list_item_with_service rows through DefultAdapter's
 * convertBeanToView callback. Each row shows the photo, name, title, hospital, department and a
 * formatted speciality, using default text when the speciality is empty. It also shows a
 * registered badge and three service prices; a service whose open flag is 0, or whose price is
 * empty, is shown disabled with the not-supported text.
 */
public class DoctorListAdapter extends DefultAdapter<Doctor> {
    private String mServiceNoSupportStr;
    private String mDocNonSpecialityStr;

    public DoctorListAdapter(Context context) {
        super(context, R.layout.doctor_list_item_with_service);
        // Both fallback strings are resolved once here instead of on every bound row.
        mServiceNoSupportStr = context.getString(R.string.not_support);
        mDocNonSpecialityStr = context.getString(R.string.doc_speciality_default_text);
    }

    @Override
    protected void convertBeanToView(BaseViewHolder viewHolder, Doctor bean) {
        ImageView ivDocPhoto = (ImageView) viewHolder.getView(R.id.ivDocPhoto);
        TextView tvDocName = (TextView) viewHolder.getView(R.id.tvDocName);
        TextView tvDocLevel = (TextView) viewHolder.getView(R.id.tvDocLevel);
        TextView tvDocHospital = (TextView) viewHolder.getView(R.id.tvDocLocation);
        TextView tvDocDepartment = (TextView) viewHolder.getView(R.id.tvDocDepartment);
        TextView tvDocSpeciality = (TextView) viewHolder.getView(R.id.tv_doc_speciality);
        View rlDocOnline = viewHolder.getView(R.id.tvRegisted);

        ImageUtils.loadImage(ivDocPhoto, bean.getPhoto(), R.drawable.doctor);
        // Any value other than 1 hides the badge, so a recycled row never keeps the badge of an
        // earlier doctor.
        rlDocOnline.setVisibility((bean.getRegDoc() == 1) ? View.VISIBLE : View.GONE);
        tvDocName.setText(bean.getName());
        tvDocLevel.setText(bean.getProfessionalTitle());
        tvDocHospital.setText(bean.getHospital());
        tvDocDepartment.setText(bean.getSmallDepartment());
        String spec = context.getString(R.string.doc_speciality_format,
                TextUtils.isEmpty(bean.getSpeciality()) ? mDocNonSpecialityStr : bean.getSpeciality());
        tvDocSpeciality.setText(spec);

        /**
         * 在线服务
         */
        setDocService(viewHolder, R.id.tv_online_service,
                (bean.getBpriceTelereferenceOpe() == 0 ? "" : bean.getPriceTelereference()));

        /**
         * 电话服务
         */
        setDocService(viewHolder, R.id.tv_phone_service,
                (bean.getBpriceTelphoneOpen() == 0 ? "" : bean.getPriceTelphone()));

        /**
         * 门诊服务
         */
        setDocService(viewHolder, R.id.tv_outpatient_service,
                (bean.getBorderCountOpe() == 0 ? "" : bean.getPriceDiagnosis()));
    }

    private void setDocService(BaseViewHolder holder, int viewId, String price) {
        TextView tvService = (TextView) holder.getView(viewId);
        // Support depends only on the price text: "30" shows as "30元" and enabled, while null or
        // "" shows the not-supported text and disabled.
        boolean support = !TextUtils.isEmpty(price);
        tvService.setEnabled(support);
        tvService.setText(support ? new StringBuilder(price).append("元").toString() : mServiceNoSupportStr);
    }

    public int getDataSize() {
        // data is the item list held by DefultAdapter.
        return data.size();
    }

}
