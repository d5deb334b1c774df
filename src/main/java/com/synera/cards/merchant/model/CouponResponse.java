/*
 * Wraps a server reply of status code, message and a list of coupons, and lets both the reply and
 * each Coupon travel through Android Parcels. Gson fills the outer fields from the "code", "msg"
 * and "data" keys. The nested Coupon keeps every attribute as a string, except the usable-day
 * list, which getUseDate folds into a weekday bitmask. Coupon also supplies a DiffUtil callback
 * for list adapters.
 */
package com.synera.cards.merchant.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.synera.cards.merchant.Host;

import java.util.List;

public class CouponResponse implements Parcelable {
    @SerializedName("code")
    @Expose
    private Integer code;
    @SerializedName("msg")
    @Expose
    private String msg;

    @SerializedName("data")
    @Expose
    private List<CouponResponse.Coupon> data = null;

    /**
     * Reads in exactly the order writeToParcel writes: a presence byte for code, then msg. A 0
     * byte restores null; any other byte means an int follows.
     */
    protected CouponResponse(Parcel in) {
        if (in.readByte() == 0) {
            code = null;
        } else {
            code = in.readInt();
        }
        msg = in.readString();
    }

    public static final Creator<CouponResponse> CREATOR = new Creator<CouponResponse>() {
        @Override
        public CouponResponse createFromParcel(Parcel in) {
            return new CouponResponse(in);
        }

        @Override
        public CouponResponse[] newArray(int size) {
            return new CouponResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public Integer getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public List<CouponResponse.Coupon> getData() {
        return data;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flag byte lets a null Integer survive the round trip, because Parcel.writeInt cannot
        // carry null.
        if (code == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(code);
        }
        dest.writeString(msg);
    }

    public static class Coupon implements Parcelable {
        /**
         * Field initializers give empty strings and a null usable_day. The Parcel constructor then
         * overwrites all of them with whatever was written, including null.
         */
        private String coupon_id="";
        private String source_id="";
        private String detail="";
        private String created="";
        private String expired="";
        private String status="";
        private String updated="";
        private String received="";
        private List<String> usable_day=null;
        private String limit_no="";
        private String begin_date="";
        private String duration="";
        private String duration_type="";
        private String pass_code="";
        private String use_date="";
        private String available_count="";
        private String total_count="";
        private String image="";
        private String limited="";
        private String live_begin="";

        /**
         * Each read mirrors one write in writeToParcel, in the same position. Reordering or adding
         * a field on one side without the other shifts every later value.
         */
        protected Coupon(Parcel in) {
            coupon_id = in.readString();
            source_id = in.readString();
            detail = in.readString();
            created = in.readString();
            expired = in.readString();
            status = in.readString();
            updated = in.readString();
            received = in.readString();
            usable_day = in.createStringArrayList();
            limit_no = in.readString();
            begin_date = in.readString();
            duration = in.readString();
            duration_type = in.readString();
            pass_code = in.readString();
            use_date = in.readString();
            available_count = in.readString();
            total_count = in.readString();
            image = in.readString();
            limited = in.readString();
            live_begin = in.readString();
        }

        public static final Creator<Coupon> CREATOR = new Creator<Coupon>() {
            @Override
            public Coupon createFromParcel(Parcel in) {
                return new Coupon(in);
            }

            @Override
            public Coupon[] newArray(int size) {
                return new Coupon[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            dest.writeString(coupon_id);
            dest.writeString(source_id);
            dest.writeString(detail);
            dest.writeString(created);
            dest.writeString(expired);
            dest.writeString(status);
            dest.writeString(updated);
            dest.writeString(received);
            dest.writeStringList(usable_day);
            dest.writeString(limit_no);
            dest.writeString(begin_date);
            dest.writeString(duration);
            dest.writeString(duration_type);
            dest.writeString(pass_code);
            dest.writeString(use_date);
            dest.writeString(available_count);
            dest.writeString(total_count);
            dest.writeString(image);
            dest.writeString(limited);
            dest.writeString(live_begin);
        }

        public String getCoupon_id() {
            return coupon_id;
        }

        public String getSource_id() {
            return source_id;
        }

        public String getDetail() {
            return detail;
        }

        public String getCreated() {
            return created;
        }

        public String getExpired() {
            return expired;
        }

        public String getStatus() {
            return status;
        }

        public String getUpdated() {
            return updated;
        }

        public String getReceived() {
            return received;
        }

        public List<String> getUsable_day() {
            return usable_day;
        }
        /**
         * Builds a weekday mask from usable_day: MON sets bit 0 (0x01) and each following day sets
         * the next bit, up to SUN at bit 6 (0x40). For example, ["MON","WED","SUN"] gives
         * 0x01|0x04|0x40 = 0x45. Unrecognised strings and repeats add nothing, and an empty list
         * yields 0.
         */
        public int getUseDate()
        {
            // With no list at all the result is 0xff, which has all eight bits set, including
            // every day bit, so it differs from the 0 an empty list produces.
            if(usable_day==null) return 0xff;
            int use_date=0;
            int c=usable_day.size();
            for(int i=0;i<c;i++)
            {
                String day=usable_day.get(i);
                // contentEquals compares the exact, case-sensitive text, so "mon" or "Monday" sets
                // no bit. The continue skips the remaining comparisons once a day has matched.
                if(day.contentEquals("MON"))
                {
                    use_date|=0x01;continue;
                }
                if(day.contentEquals("TUE"))
                {
                    use_date|=0x02;continue;
                }
                if(day.contentEquals("WED"))
                {
                    use_date|=0x04;continue;
                }
                if(day.contentEquals("THU"))
                {
                    use_date|=0x08;continue;
                }
                if(day.contentEquals("FRI"))
                {
                    use_date|=0x10;continue;
                }
                if(day.contentEquals("SAT"))
                {
                    use_date|=0x20;continue;
                }
                if(day.contentEquals("SUN"))
                {
                    use_date|=0x40;
                }
            }

            return use_date;
        }

        public String getLimit_no() {
            return limit_no;
        }

        public String getBegin_date() {
            return begin_date;
        }

        public String getDuration() {
            return duration;
        }

        public String getDuration_type() {
            return duration_type;
        }

        public String getPass_code() {
            return pass_code;
        }

        /**
         * Returns the raw use_date string field, unrelated to the int mask computed by getUseDate.
         */
        public String getUse_date() {
            return use_date;
        }

        public String getAvailable_count() {
            return available_count;
        }

        public String getTotal_count() {
            return total_count;
        }

        public String getImage() {
            // Prepends Host.SERVER_URL to the stored image path, so callers receive a full address
            // rather than the raw field value.
            return Host.SERVER_URL+image;
        }

        public String getLimited() {
            return limited;
        }

        public String getLive_begin() {
            return live_begin;
        }

        /**
         * Shared, mutable static callback for DiffUtil or ListAdapter.
         */
        public static DiffUtil.ItemCallback<Coupon> DIFF_CALLBACK = new DiffUtil.ItemCallback<Coupon>() {
            @Override
            public boolean areItemsTheSame(@NonNull Coupon oldItem, @NonNull Coupon newItem) {
                // Coupon does not override equals, so this is a reference-identity check between
                // the old and new objects.
                return oldItem.equals(newItem);
            }

            @Override
            public boolean areContentsTheSame(@NonNull Coupon oldItem, @NonNull Coupon newItem) {
                // Compares coupon_id text; a null id on the old item would throw here.
                return oldItem.coupon_id.contentEquals(newItem.coupon_id);
            }
        };
    }
}
