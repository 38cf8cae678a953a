/*
 * Binds one employee's KPI row: the name, the score to two decimals, a card colour picked by score
 * band, and an avatar loaded by employee number.
 */
package com.evsavik.apple.evsavik_mis.model.view_holder.kpi

import com.evsavik.apple.evsavik_mis.api.fixedAddress
import android.content.Context
import android.graphics.Color
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.bumptech.glide.Glide
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.R
import com.evsavik.apple.evsavik_mis.extension.isValidContextForGlide

import de.hdodenhof.circleimageview.CircleImageView

class KpiEmployeeDetail(val userName:String,val userNo:String,val userScore:String,val context: Context) : Item<ViewHolder>() {



    override fun bind(viewHolder: ViewHolder, position: Int) {

        // A non-numeric score becomes NaN, which formats as "NaN" and fails every comparison
        // below, so no card colour is set.
        val doubleScore = userScore.toDoubleOrNull() ?: Double.NaN

        viewHolder.itemView.findViewById<TextView>(R.id.kpi_name_main_detail).text = userName

        val scope = String.format("%.2f", doubleScore)



        // The bands are 70 and up, 40 up to but not including 70, and under 40; for example
        // "69.99" falls in the middle band.
        if (doubleScore >= 70) {

            viewHolder.itemView.findViewById<CardView>(R.id.kpi_card_view_detail).setCardBackgroundColor(Color.parseColor("#67CCD6"))

        } else if (doubleScore >= 40 && doubleScore < 70) {

            viewHolder.itemView.findViewById<CardView>(R.id.kpi_card_view_detail).setCardBackgroundColor(Color.parseColor("#FFB079"))

        } else if (doubleScore < 40) {

            viewHolder.itemView.findViewById<CardView>(R.id.kpi_card_view_detail).setCardBackgroundColor(Color.parseColor("#F86C69"))
        }

        viewHolder.itemView.findViewById<TextView>(R.id.kpi_scope_detail).text = scope

        // The image is the employee number plus .jpg, on port 8024 of the host that fixedAddress
        // returns.
        val imgLoc = "http://${fixedAddress("203.0.113.41")}:8024/EmpImg/$userNo.jpg"


        // When this check fails the avatar view is left untouched; otherwise a failed load shows
        // the error drawable.
        if (context.isValidContextForGlide()){

            Glide
                    .with(context)
                    .load(imgLoc)
                    .error(context.resources.getDrawable(com.evsavik.apple.evsavik_mis.R.drawable.chat_profilepic_one))
                    .into(viewHolder.itemView.findViewById<CircleImageView>(R.id.avatar_kpi_detail))

        }

    }

    override fun getLayout(): Int = com.evsavik.apple.evsavik_mis.R.layout.kpi_ninth_row
}
