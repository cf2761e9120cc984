package com.jalriza.healthtree.domain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One article category of the health talk tabs. type is the tab label; pid and pname name the
 * parent category. Parcelable because it travels in the fragment's arguments Bundle.
 */
public class HealthSaidTitle implements Parcelable {

	private String id;
	private String type;
	private String desc;
	private String pid;
	private String pname;

	public HealthSaidTitle() {
	}

	private HealthSaidTitle(Parcel in) {
		id = in.readString();
		type = in.readString();
		desc = in.readString();
		pid = in.readString();
		pname = in.readString();
	}

	public static final Parcelable.Creator<HealthSaidTitle> CREATOR = new Parcelable.Creator<HealthSaidTitle>() {
		@Override
		public HealthSaidTitle createFromParcel(Parcel in) {
			return new HealthSaidTitle(in);
		}

		@Override
		public HealthSaidTitle[] newArray(int size) {
			return new HealthSaidTitle[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Same order as the Parcel constructor reads them.
		dest.writeString(id);
		dest.writeString(type);
		dest.writeString(desc);
		dest.writeString(pid);
		dest.writeString(pname);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getPname() {
		return pname;
	}

	public void setPname(String pname) {
		this.pname = pname;
	}
}
