/*
 * Carries the KPI filter choices across Android components by writing them into a Parcel and
 * rebuilding them from it. writeToParcel and Creator.createFromParcel must use the same order:
 * four strings, two booleans stored as ints, then three strings.
 */
package com.evsavik.apple.evsavik_mis.model.data.evsavik

import android.os.Parcel
import android.os.Parcelable

data class KpiFilterData(
	val companyName: String = "",
	val departmentNumber: String = "",
	val employeeAccount: String = "",
	val dataYear: String = "",
	val isMonthly: Boolean = true,
	val hasEmpSelected: Boolean = false,
	val employeeName: String = "",
	val departmentName: String = "",
	var itemName: String = ""
) : Parcelable {
	override fun describeContents(): Int = 0
	
	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(companyName)
		parcel.writeString(departmentNumber)
		parcel.writeString(employeeAccount)
		parcel.writeString(dataYear)
		// Booleans go in as 1 or 0, and on reading any nonzero int counts as true.
		parcel.writeInt(if (isMonthly) 1 else 0)
		parcel.writeInt(if (hasEmpSelected) 1 else 0)
		parcel.writeString(employeeName)
		parcel.writeString(departmentName)
		parcel.writeString(itemName)
	}
	
	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<KpiFilterData> = Creator()
	}
	
	class Creator : Parcelable.Creator<KpiFilterData> {
		override fun createFromParcel(parcel: Parcel): KpiFilterData {
			// Values are read by position, so this order must match writeToParcel; each !! throws
			// if a null string was read.
			return KpiFilterData(
				parcel.readString()!!,
				parcel.readString()!!,
				parcel.readString()!!,
				parcel.readString()!!,
				parcel.readInt() != 0,
				parcel.readInt() != 0,
				parcel.readString()!!,
				parcel.readString()!!,
				parcel.readString()!!
			)
		}
		
		override fun newArray(size: Int): Array<KpiFilterData?> {
			return arrayOfNulls(size)
		}
	}
}
