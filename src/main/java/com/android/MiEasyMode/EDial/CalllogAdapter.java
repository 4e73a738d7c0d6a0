/*
 * Turns CalllogSource entries into call-log rows and handles taps on them. getView inflates a row
 * only when no view is recycled and binds it through fillView, which writes the name, locator,
 * relative date and call type and colours missed calls red. Each row and its call button share a
 * CallInfo tag carrying name, number and locator, which onClick reads. Tapping the row dials the
 * number, through a SIM choice dialog when two SIMs are ready, while the call button hands the
 * entry to the Listener. The list is swapped with changeData and may be null, which reads as zero
 * rows.
 */
package com.android.MiEasyMode.EDial;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.provider.CallLog.Calls;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.MiEasyMode.Common.app.AppLog;
import com.android.MiEasyMode.Common.window.CommonDialog;
import com.android.MiEasyMode.EDial.utils.EDialUtils;
import com.android.MiEasyMode.ELauncher.LauncherApplication;
import com.android.MiEasyMode.R;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class CalllogAdapter extends BaseAdapter implements
        View.OnClickListener
{
    private static final String TAG = "CalllogAdapter";

    /**
     * Labels for the SIM choice dialog, read from application resources when the adapter is built.
     * Index 0 and 1 match the dialog positions that dial through slot 0 and slot 1.
     */
    private String[] items = {
                LauncherApplication.getApplication().getApplicationContext()
                                .getResources().getString(R.string.edial_dial_press_sim1),
                LauncherApplication.getApplication().getApplicationContext()
                        .getResources().getString(R.string.edial_dial_press_sim2) };

    private Context mContext;

    private final LayoutInflater mFactory;

    /**
     * Held by reference and may be null, which getCount and getItem treat as an empty list.
     */
    private ArrayList<CalllogSource> mData;

    private Listener mListener;


    protected ViewHolder createViewHolder()
    {
        return new ViewHolder();
    }

    public CalllogAdapter(Context context, ArrayList<CalllogSource> data, Listener listener)
    {
        mContext = context;
        mFactory = LayoutInflater.from(context);
        mData = data;
        mListener = listener;
    }

    /**
     * Builds a fresh ViewHolder and CallInfo on every bind and reattaches the click listeners, so
     * a recycled view always carries the tag of its current position. getItem must return an entry
     * here, which holds for positions below getCount.
     */
    private void fillView(View view, int location)
    {
        final ViewHolder viewHolder = createViewHolder();
        final CallInfo tag = new CallInfo();
        viewHolder.holderName = (TextView) view.findViewById(R.id.name);
        viewHolder.holderDate = (TextView) view.findViewById(R.id.date);
        viewHolder.holderType = (TextView) view.findViewById(R.id.type);
        viewHolder.holderLocator = (TextView) view.findViewById(R.id.locator);
        viewHolder.callButton = (ImageButton) view.findViewById(R.id.call_btn);
        viewHolder.callButton.setOnClickListener(this);
        view.setTag(tag);
        view.setOnClickListener(this);
        final Resources res = mContext.getResources();
        CalllogSource data = (CalllogSource) getItem(location);
        final String number = data.number;
        viewHolder.callButton.setTag(tag);
        String name = data.name;
        tag.number = number;
        tag.name = name;
        tag.locator = data.locator;
        viewHolder.holderLocator.setText(data.locator);
        // The numbers "-1" and "-2", emergency numbers and one fixed number replace the shown name
        // with fixed strings. Otherwise an empty name falls back to showing the number.
        if (number.equals("-1"))
        {
            name = res.getString(R.string.edial_unknown);
        }
        else if (number.equals("-2"))
        {
            name = res.getString(R.string.edial_private_num);
        } else if (PhoneNumberUtils.isEmergencyNumber(number))
        {
            name = res.getString(R.string.edial_emergencycall);
        } else if (number.equals("5550101234"))
        {
            name = res.getString(R.string.edial_shouxingbao);
        }
        if (!TextUtils.isEmpty(name))
        {
            viewHolder.holderName.setText(name);
        } else
        {
            viewHolder.holderName.setText(number);
        }
        AppLog.d(TAG, "zorvan +++location fillView End");
        viewHolder.holderName.getPaint().setFakeBoldText(true);

        // A missing date falls back to the current time, so such a row is labelled as today.
        long date = System.currentTimeMillis();
        if (data.date != null)
        {
            date = Long.valueOf(data.date);
        }
        AppLog.d(TAG, "zorvan +++time fillView In");
        try
        {
            if (!TextUtils.isEmpty(String.valueOf(date)))
            {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                        "MM-dd HH:mm");
                Date dateParser = new Date(date);
                Date locationDate = new Date(System.currentTimeMillis());

                // compare the call's day with today, yesterday and the day before
                String callDate = simpleDateFormat.format(dateParser);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(locationDate);
                String today = simpleDateFormat.format(calendar.getTime());
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                String yesterday = simpleDateFormat.format(calendar.getTime());
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                String beforyesterday = simpleDateFormat.format(calendar.getTime());
                AppLog.d(TAG, "+++today=" + today);
                AppLog.d(TAG, "+++yesterday=" + yesterday);
                AppLog.d(TAG, "+++beforeYesterday=" + beforyesterday);
                // The "MM-dd HH:mm" pattern yields 11 characters. substring(0, 6) is the "MM-dd "
                // day part including its trailing space, and substring(6, 11) is the "HH:mm" time.
                // A match with today, yesterday or the day before gives that label plus the time,
                // and any other day shows the full string.
                if (callDate.length() >= 11)
                {
                    String callDay = callDate.substring(0, 6);
                    String callTime = callDate.substring(6, 11);
                    String todayDay = today.substring(0, 6);
                    String yesterdayDay = yesterday.substring(0, 6);
                    String beforeYesterdayDay = beforyesterday.substring(0, 6);

                    if (callDay.equals(todayDay))
                    {
                        viewHolder.holderDate.setText(res
                                .getString(R.string.edial_date_today) + callTime);
                    } else if (callDay.equals(yesterdayDay))
                    {
                        viewHolder.holderDate.setText(res
                                .getString(R.string.edial_date_yesterday) + callTime);
                    } else if (callDay.equals(beforeYesterdayDay))
                    {
                        viewHolder.holderDate.setText(res
                                .getString(R.string.edial_date_before_yesterday) + callTime);
                    } else
                    {
                        viewHolder.holderDate.setText(callDate);
                    }
                }
            }
        } catch (Exception e)
        {
            // Formatting errors are only logged and do not stop the rest of the binding.
            AppLog.e(TAG, "++++Date set Error");
        }
        AppLog.d(TAG, "zorvan +++time fillView End");
        // Colours are reset on every bind because row views are recycled; without this, a reused
        // missed-call row would stay red.
        viewHolder.holderName.setTextColor(Color.BLACK);
        viewHolder.holderDate.setTextColor(Color.GRAY);
        viewHolder.holderLocator.setTextColor(Color.GRAY);
        viewHolder.holderType.setTextColor(Color.GRAY);

        // A type other than -1 is first shown as its number. The switch below overwrites that text
        // for incoming, outgoing and missed calls.
        int varType = new Integer(data.type);
        if (varType != -1)
        {
            viewHolder.holderType.setText(Integer.toString(varType));
        }
        AppLog.d(TAG, "+++fillView varType=" + varType);
        int count = data.count;

        switch (varType)
        {
            case Calls.INCOMING_TYPE:
                viewHolder.holderType.setText(res.getString(R.string.edial_incoming_type));
                break;
            case Calls.OUTGOING_TYPE:
                viewHolder.holderType.setText(res.getString(R.string.edial_outgoing_type));
                break;
            case Calls.MISSED_TYPE:
                viewHolder.holderType.setText(res.getString(R.string.edial_missing_type));
                viewHolder.holderName.setTextColor(Color.RED);
                viewHolder.holderDate.setTextColor(Color.RED);
                viewHolder.holderLocator.setTextColor(Color.RED);
                viewHolder.holderType.setTextColor(Color.RED);
                break;
            default:
                break;
        }
        AppLog.d(TAG, "zorvan +++CalllogActivity fillView End");
    }

    public void bindView(View view, int location)
    {
        AppLog.d(TAG, "zorvan+++CalllogActivity bindView IN");
        fillView(view, location);
        AppLog.d(TAG, "zorvan+++CalllogActivity bindView End");
    }

    /**
     * Replaces the list reference without copying it. A non-null list notifies observers that the
     * data changed, while null invalidates the data set.
     */
    public void changeData(ArrayList<CalllogSource> data)
    {
        AppLog.d(TAG, "zorvan+++CalllogActivity changeData IN ");
        mData = data;
        if (mData != null)
        {
            notifyDataSetChanged();
        } else
        {
            notifyDataSetInvalidated();
        }
        AppLog.d(TAG, "zorvan+++CalllogActivity changeData End");
    }

    @Override
    public int getCount()
    {
        return mData == null ? 0 : mData.size();
    }

    /**
     * Returns null for a null or empty list. For any other out-of-range position, ArrayList.get
     * throws.
     */
    @Override
    public Object getItem(int location)
    {
        if (mData == null || getCount() <= 0)
        {
            return null;
        } else
        {
            return mData.get(location);
        }
    }

    /**
     * Positions double as ids, so an id names a row position, not a call entry, across changeData
     * calls.
     */
    @Override
    public long getItemId(int location)
    {
        return location;
    }

    @Override
    public View getView(int location, View view, ViewGroup parent)
    {
        if (view == null)
        {
            view = newView(parent);
        }
        bindView(view, location);
        return view;
    }

    public View newView(ViewGroup parent)
    {
        return mFactory.inflate(R.layout.edial_calllog_item, parent, false);
    }

    /**
     * The row and its call button carry the same CallInfo tag, so either view is dispatched here
     * by its id.
     */
    @Override
    public void onClick(View view)
    {
        final CallInfo tag = (CallInfo) view.getTag();
        switch (view.getId())
        {
            case R.id.edial_calllog_item:
                AppLog.d(TAG, "kit.CalllogAdapter.onClick layout_item");
                // The SIM dialog appears only when the device is multi-SIM and at least two SIMs
                // are ready. Otherwise the number is dialled directly with -100 as the slot
                // argument.
                if (EDialUtils.isMultiSim()
                        && (!EDialUtils.isMultiSim() || EDialUtils.simReadyCount() >= 2))
                {
                    showDialog(tag.number);
                    break;
                }
                EDialUtils.dialPress(mContext, tag.number, -100);
                break;
            case R.id.call_btn:
                AppLog.d(TAG, "kit.CalllogAdapter.onClick call_btn");
                if (mListener != null)
                {
                    mListener.onListViewItemClicked(tag.name, tag.number,
                            tag.locator);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Offers the two SIM labels, and choosing position 0 or 1 dials the number through that slot.
     * The negative button only dismisses the dialog.
     */
    private void showDialog(final String number)
    {
        new CommonDialog.Builder(mContext)
                .setTitle(LauncherApplication.getApplication().getApplicationContext()
                        .getResources().getString(R.string.edial_dial_press))
                .setItems(items, new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position,
                                            long id)
                    {
                        switch (position)
                        {
                            case 0:
                                EDialUtils.dialPress(mContext, number, 0);
                                break;
                            case 1:
                                EDialUtils.dialPress(mContext, number, 1);
                                break;
                            default:
                                break;
                        }
                    }
                }).setNegativeButton(LauncherApplication.getApplication()
                        .getApplicationContext().getResources()
                        .getString(R.string.contacts_cancel), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Per-bind view references filled by fillView.
     */
    public class ViewHolder
    {
        public TextView holderName;

        public TextView holderDate;

        public TextView holderType;

        public TextView holderLocator;

        public ImageButton callButton;

    }

    /**
     * Tag shared by a row and its call button, read back in onClick.
     */
    public class CallInfo
    {
        public String name;

        public String number;

        public String locator;
    }

    /**
     * Implemented by CalllogActivity and called from the call button with the row's name, number
     * and locator.
     */
    public interface Listener
    {
        public abstract void onListViewItemClicked(String name, String number, String locator);
    }
}
