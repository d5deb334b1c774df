/*
 * Shows customer search results as cards in a RecyclerView, backed by a mutable list that addItems
 * appends to before redrawing every row. For each bound row it loads a profile image by uid
 * through Glide, picks a display name, and shows a member badge when pcard_id is not empty.
 * Tapping a row opens CustomerActivity: member rows send pcard_no with isTag true, and other rows
 * send uid with isTag false.
 */
package com.synera.cards.merchant.adapter

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.synera.cards.merchant.R
import com.synera.cards.merchant.activity.CustomerActivity
import com.synera.cards.merchant.model.SearchCustomerResponse

/**
 * The context is used both for Glide loads and for starting CustomerActivity, so it must be able
 * to start activities.
 */
class SearchCustomerAdapter(
        val context: Context,
        val customers: ArrayList<SearchCustomerResponse.DataModel>
) : RecyclerView.Adapter<SearchCustomerAdapter.ViewHolder>() {


    /**
     * Each view is looked up once per inflated row, so recycled rows reuse these references when
     * rebound.
     */
    class ViewHolder (itemView: View): RecyclerView.ViewHolder(itemView) {
        val imgProfile = itemView.findViewById<ImageView>(R.id.imgProfile)
        val tvCostumerName: TextView = itemView.findViewById(R.id.tv_costumer_name)
        val tvRemark: TextView = itemView.findViewById(R.id.tv_remark)
        val imgIcPremember = itemView.findViewById<ImageView>(R.id.img_ic_pre_member)
        val itemSearchCustomer = itemView.findViewById<CardView>(R.id.itemSearchCustomer)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        // attachToRoot is false because RecyclerView attaches the row view itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_search_customer, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val name: String?
        val urlImage = "https://accounts.example/profileimage/uid/" + customers[position].uid

        // The placeholder shows until the image arrives, and dontAnimate makes recycled rows swap
        // images without a fade.
        val requestOptions = RequestOptions()
            .placeholder(R.drawable.ic_profile_default)
            .dontAnimate()

        // The full "fname lname" is used only when both parts are non-null and non-empty; for
        // example, fname "Ann" with lname "" falls back to name.
        if (customers[position].fname!=null && customers[position].lname!=null) {
            if (customers[position].fname!="" && customers[position].lname!="") {
                name = customers[position].fname + " " + customers[position].lname
            }else{
                name = customers[position].name
            }
        }else{
            name = customers[position].name
        }

        Glide.with(context)
            .load(urlImage)
            .apply(requestOptions)
            .into(holder.imgProfile)

        holder.tvCostumerName.text = name
        holder.tvRemark.text = customers[position].remark

        // A null pcard_id is also unequal to "", so it shows the badge and takes the pcard_no
        // branch on click.
        if(customers[position].pcard_id != ""){
            holder.imgIcPremember.visibility  = View.VISIBLE
        }else{
            holder.imgIcPremember.visibility  = View.GONE
        }

        // The click branch mirrors the badge test, and isQRTag is always false from this screen.
        holder.itemSearchCustomer.setOnClickListener {
            if(customers[position].pcard_id != ""){

                try {

                    startMyCustomer(customers[position].pcard_no, true, false)

                }catch (ex: Exception) {

                    Toast.makeText(context,"Phone number "+customers[position].tel+" incorrect!!", Toast.LENGTH_LONG).show()

                }

            }else{
                startMyCustomer(customers[position].uid, false, false)
            }

        }
    }


    /**
     * UID carries either a pcard_no or a uid depending on tag, and UUID is always a single space.
     */
    private fun startMyCustomer(id: String?, tag: Boolean, isqrtag : Boolean){
        val intent = Intent(context, CustomerActivity::class.java)
        intent.putExtra("UID", id)
        intent.putExtra("UUID", " ")
        intent.putExtra("isTag", tag)
        intent.putExtra("isQRTag", isqrtag)
        context.startActivity(intent)

        Log.d("SearchCustomer", "SearchCustomer remark")

    }


    override fun getItemCount(): Int {
        return customers.size
    }

    /**
     * notifyDataSetChanged rebinds every row, not just the appended range.
     */
    fun addItems(postItems: List<SearchCustomerResponse.DataModel>) {
        customers.addAll(postItems)
        notifyDataSetChanged()
    }


}
