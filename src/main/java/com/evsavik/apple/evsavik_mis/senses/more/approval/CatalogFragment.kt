/*
 * Shows a filter catalog: a row of form-type tabs and, below it, the selectable form items of the
 * chosen tab, each list backed by its own Groupie adapter. Item selection is held in
 * formTypeObjectList, one entry per type and item plus an extra "All" entry per type. It is
 * mirrored as name lists in the companion's groupSelectedName, which other code can read. Every
 * click changes that state, then updateTab redraws each tab's count, updateTypeItem rebuilds the
 * detail list and the attached CatalogListener is told. Lifecycle order matters: onCreate sets up
 * the adapters, onViewCreated loads the data, and onResume then selects everything.
 */
package com.evsavik.apple.evsavik_mis.senses.more.approval

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.model.view_holder.approved.FormTabItem
import com.evsavik.apple.evsavik_mis.model.view_holder.approved.FormTypeItem

class CatalogFragment : Fragment() {
    private val TAG = CatalogFragment::class.java.simpleName

    /**
     * Set in onAttach from the host context and cleared in onDestroy; every call goes through ?.
     * so none is made while it is null.
     */
    private var catalogListener: CatalogListener? = null
    private lateinit var tabGroupAdapter: GroupAdapter<ViewHolder>
    private lateinit var detailGroupAdapter: GroupAdapter<ViewHolder>

    /**
     * Index of the selected tab, also used as an index into formTypeObjectList. That works because
     * the list's first entries are the single "All" row of each type in map key order, so index 1
     * yields the second type.
     */
    private var tabPosition = 0

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement CatalogListener; any other context makes this cast throw
        // ClassCastException.
        catalogListener = context as CatalogListener?
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tabGroupAdapter = GroupAdapter()
        detailGroupAdapter = GroupAdapter()
        // Only click listeners are registered here; the adapters stay empty until onViewCreated
        // calls updateUI.
        setUpItemAdapter()
        setUpTabAdapter()
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "Catalog is onResume")
        // Runs after onViewCreated, so groupSelected already holds every type; each resume resets
        // the filter to all items selected.
        setDefaultConditions()
    }

    private fun setUpItemAdapter() {
        detailGroupAdapter.setOnItemClickListener { item, _ ->
            item as FormTypeItem

            val formTypeName = item.parent

            // Check comes from "All" or not
            if (detailGroupAdapter.getAdapterPosition(item) == 0) {
                // Position 0 is the "All" row, because injectItemsToObject adds each type's "All"
                // entry before its items and updateTypeItem keeps that order. Every entry of the
                // type, "All" included, takes the type's current groupSelected flag, and the name
                // list is synced to match.
                for (httpObject in formTypeObjectList) {
                    if (httpObject.type == formTypeName) {
                        httpObject.item.isSelect = groupSelected[httpObject.type]!!
                        if (httpObject.item.isSelect && !groupSelectedName[formTypeName]!!.contains(httpObject.item.itemName)) {
                            groupSelectedName[formTypeName]!!.add(httpObject.item.itemName)
                        }
                        if (!httpObject.item.isSelect) {
                            if (groupSelectedName[formTypeName]!!.contains(httpObject.item.itemName)) {
                                groupSelectedName[formTypeName]!!.remove(httpObject.item.itemName)
                            }
                        }
                    }
                }
                // Flipping afterwards makes the next "All" click apply the opposite state: with
                // the flag true, the rows are set selected and the flag becomes false.
                groupSelected[formTypeName] = !groupSelected[formTypeName]!!
            } else {
                for (httpObject in formTypeObjectList) {
                    if (httpObject.type == formTypeName) {
                        // Any other row toggles only the entries whose name matches the clicked
                        // row; if a type holds duplicate names, each match toggles.
                        if (httpObject.item.itemName == item.item) {
                            httpObject.item.isSelect = !httpObject.item.isSelect
                            if (httpObject.item.isSelect && !groupSelectedName[formTypeName]!!.contains(httpObject.item.itemName)) {
                                groupSelectedName[formTypeName]!!.add(httpObject.item.itemName)
                            } else if (!httpObject.item.isSelect && groupSelectedName[formTypeName]!!.contains(
                                    httpObject.item.itemName
                                )
                            ) {
                                groupSelectedName[formTypeName]!!.remove(
                                    httpObject.item.itemName
                                )
                            }
                        }
                    }
                }
            }

            Log.d(TAG, groupSelectedName.toString())

            // Counts are refreshed before the listener hears of the change, then the detail list
            // is rebuilt from the updated flags.
            updateTab()
            catalogListener?.catalogSelected()
            updateTypeItem(formTypeName)
        }
    }

    private fun setUpTabAdapter() {
        // Clears the mark on every tab without per-item redraws, redraws once, then marks the
        // clicked tab and shows its items.
        tabGroupAdapter.setOnItemClickListener { item, _ ->
            val tabItem = item as FormTabItem

            val headerName = tabItem.item

            val size = tabGroupAdapter.itemCount
            for (i in 0 until size) {
                (tabGroupAdapter.getItem(i) as FormTabItem).removeSelectedWithoutNotify()
            }
            tabGroupAdapter.notifyDataSetChanged()

            tabItem.onSelected()

            // Kept so that cancel and resume rebuild the list of the tab in view.
            tabPosition = tabGroupAdapter.getAdapterPosition(item)
            Log.d(TAG, tabPosition.toString())

            updateTypeItem(headerName)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_catalog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val tabRV = requireView().findViewById<RecyclerView>(com.evsavik.apple.R.id.tab_recyclerview)
        tabRV.adapter = tabGroupAdapter

        val detailRV = requireView().findViewById<RecyclerView>(com.evsavik.apple.R.id.detail_recyclerview)
        detailRV.adapter = detailGroupAdapter

        initUi()

        updateUI()
    }

    private fun initUi() {
        requireView().findViewById<Button>(com.evsavik.apple.R.id.cata_cancel).setOnClickListener {
            // Cancel deselects every entry and rebuilds the visible tab. It then empties each name
            // list so updateTab sets every count to 0; the listener gets catalogSelected before
            // catalogClear.
            for (httpObject in formTypeObjectList) {
                httpObject.item.isSelect = false
            }

            updateTypeItem(formTypeObjectList.getOrNull(tabPosition)?.type)
            for (type in groupSelectedName.keys) {
                groupSelectedName[type]!!.clear()
            }

            updateTab()
            catalogListener?.catalogSelected()
            catalogListener?.catalogClear()
        }

        requireView().findViewById<Button>(com.evsavik.apple.R.id.cata_confirm).setOnClickListener {
            catalogListener?.catalogSubmit()
        }
    }

    private fun updateUI() {
        tabGroupAdapter.clear()
        detailGroupAdapter.clear()

        // With either source empty, no tabs or items are added and both lists stay blank;
        // otherwise the first tab starts selected and its items are shown.
        if (ApprovalRecordActivity.listOfFormTypeName.isNotEmpty() && ApprovalRecordActivity.mapFormTypeFormItem.isNotEmpty()) {
            for (i in ApprovalRecordActivity.listOfFormTypeName.indices) {
                if (i == 0) {
                    tabGroupAdapter.add(FormTabItem(ApprovalRecordActivity.listOfFormTypeName[i], true, 0))
                } else {
                    tabGroupAdapter.add(FormTabItem(ApprovalRecordActivity.listOfFormTypeName[i], false, 0))
                }
            }
            // Index 0 exists here because the list was checked to be non-empty.
            injectItemsToObject(ApprovalRecordActivity.listOfFormTypeName[0])
        }
    }

    private fun updateTab() {
        // Tab i is taken to be the i-th key of groupSelectedName. For example, a name list of
        // ["All", "A", "B"] gives a count of 2, since the "All" label is left out.
        val formTypeNames = groupSelectedName.keys.toList()
        for (item in formTypeNames) {
            val count = groupSelectedName[item]!!
                .filterNot { it == requireContext().resources.getString(R.string.all) }.size
            val index = formTypeNames.indexOf(item)
            (tabGroupAdapter.getItem(index) as FormTabItem).updateNumber(count)
        }
    }

    // <"Form Type", Object> to detect which item is selected or not.
    private var formTypeObjectList: MutableList<FormTypeWithItem> = mutableListOf()

    /**
     * Builds the selection state from the activity's type-to-items map: first one "All" entry per
     * type, then each type's items, all selected. It also sets groupSelected to true and the name
     * list to empty for each type. Entries are appended to the list.
     */
    private fun injectItemsToObject(origin: String) {
        val formTypeList = ApprovalRecordActivity.mapFormTypeFormItem.keys.toList()
        for (formType in formTypeList) {
            val item = FormItemWithOption(requireContext().resources.getString(R.string.all), true)
            formTypeObjectList.add(FormTypeWithItem(formType, item))
        }

        for (formType in formTypeList) {
            groupSelected[formType] = true
            groupSelectedName[formType] = mutableListOf()
            val items = ApprovalRecordActivity.mapFormTypeFormItem[formType]
            items?.forEach { formItem ->
                val item = FormItemWithOption(formItem, true)
                formTypeObjectList.add(FormTypeWithItem(formType, item))
            }
        }

        updateTypeItem(origin)
    }

    private var groupSelected: MutableMap<String, Boolean> = mutableMapOf() // For checking details have been clicked for <formType, boolean>

    /**
     * Clears and refills the detail list with the entries whose type equals the given one, keeping
     * list order; a null or unknown type leaves it empty.
     */
    private fun updateTypeItem(type: String?) {
        detailGroupAdapter.clear()

        for (httpObject in formTypeObjectList) {
            if (httpObject.type == type) {
                detailGroupAdapter.add(
                    FormTypeItem(
                        httpObject.item.itemName,
                        httpObject.item.isSelect,
                        type
                    )
                )
            }
        }
    }

    interface CatalogListener {
        fun catalogSelected()
        fun catalogSubmit()
        fun catalogClear()
    }

    /**
     * Selects every entry and copies each type's items into its name list; the copy holds no "All"
     * label. The !! throws if a type in groupSelected is missing from the activity map.
     */
    private fun setDefaultConditions() {
        for (type in groupSelected.keys) {
            groupSelectedName[type] = ApprovalRecordActivity.mapFormTypeFormItem[type]!!.toMutableList()
        }
        for (httpObject in formTypeObjectList) {
            httpObject.item.isSelect = true
        }
        updateTypeItem(formTypeObjectList.getOrNull(tabPosition)?.type)

        updateTab()
        catalogListener?.catalogSelected()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dropped here so that no click handler reaches the host after the fragment is destroyed.
        catalogListener = null
    }

    /**
     * isSelect is a var so click handlers change the entry in place; FormTypeWithItem holds it by
     * reference.
     */
    data class FormItemWithOption(val itemName: String, var isSelect: Boolean)
    data class FormTypeWithItem(val type: String, val item: FormItemWithOption)

    companion object {
        /**
         * Lives in the companion, so it outlives each fragment instance and is shared by all of
         * them.
         */
        var groupSelectedName: MutableMap<String, MutableList<String>> = mutableMapOf() // For checking num bubble & confirms select what items
    }

}
