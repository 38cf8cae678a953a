/*
 * Caches users in a SparseArray keyed by their numeric id, where putUser replaces any earlier
 * entry with the same id. Lookups either go straight to the array by id or walk the private users
 * snapshot. That snapshot copies every value into a new list in ascending key order, and the
 * walking lookups then match on id, original_id, name or email.
 */
package com.evsavik.apple.evsavik_mis.helper.eric

import android.util.Log
import android.util.SparseArray

import com.evsavik.apple.evsavik_mis.model.data.eric.EricIssueMap
import com.evsavik.apple.evsavik_mis.model.data.eric.EricUser
import com.evsavik.apple.evsavik_mis.model.data.evsavik.EvsavikEmployeeWithQB

object EricUsersHolder {
    private var ericUserSparseArray = SparseArray<EricUser>()

    fun printAll(){
        Log.d("ERIC_USER","print all")
        val users = ericUserSparseArray
        val size = users.size()
        for (i in 0 until size){
            val key =  users.keyAt(i)
            val value = users.valueAt(i)
            Log.d("ERIC_USER","$key:$value")
        }
    }

    fun getEricUsersByQbId(qbIds: List<String>): List<EricUser> {
        val ericUserList = ArrayList<EricUser>()
        val allUsers = users
        for (qbId in qbIds){
            try{
                // first throws NoSuchElementException when no user's id string equals qbId; the
                // catch logs it, so unmatched ids are skipped and the result keeps request order.
                ericUserList.add(allUsers.first {it.id.toString() == qbId})
            }catch (ex: Exception){
                ex.printStackTrace()
            }
        }
        return ericUserList.toList()
    }

    /**
     * Only exact id matches are returned. Name or email matches are collected in
     * missedMapEricUser, and unmatched members in missedEvsavikEmployeeQBs, but neither list is
     * returned.
     */
    fun getEricUsersByQbId2(selectedMembers: List<EvsavikEmployeeWithQB>): List<EricUser> {
        val allUsers = users
        val ericUserList = ArrayList<EricUser>()
        val missedMapEricUser = ArrayList<EricIssueMap>()
        val missedEvsavikEmployeeQBs = ArrayList<EvsavikEmployeeWithQB>()

        for (selectedMember in selectedMembers)
        {
            var isFound = false

            for (allUser in allUsers)
            {
                // The name or email check runs only for users whose id does not match, and an
                // empty user_Account matches every email because contains of an empty string is
                // true.
                if (allUser.id.toString() == selectedMember.quickBlox_ID){
                    isFound = true
                    ericUserList.add(allUser)
                }else{
                    if (allUser.name == selectedMember.user_Name
                        || allUser.email.contains(selectedMember.user_Account)){
                        isFound = true
                        missedMapEricUser.add(EricIssueMap(allUser.email, allUser.name, selectedMember.user_Name, allUser.id,
                                                           allUser.original_id, selectedMember.quickBlox_ID))
                    }
                }

            }
            if (!isFound)
            {
                missedEvsavikEmployeeQBs.add(selectedMember)
            }
        }

        return ericUserList.toList()
    }

    fun checkUserByQbId(qbId: String): Boolean {
        val allUsers = users
        // Matches against original_id, not the id the array is keyed by.
        val filterUsers = allUsers.filter { it.original_id == qbId }
        return filterUsers.isNotEmpty()

    }

    private val users: List<EricUser>
        get() {
            val ericUserList = ArrayList<EricUser>()
            val users = ericUserSparseArray
            val size = users.size()
            for (i in 0 until size) {
                users.keyAt(i)
                ericUserList.add(users.valueAt(i))
            }
            return ericUserList.toList()
        }

    fun putUsers(users: List<EricUser>) {
        for (`object` in users) {
            putUser(`object`)
        }
    }

    fun putUser(user: EricUser) {
        ericUserSparseArray.put(user.id, user)
    }

    fun getUsersByIds(usersIds: List<Int>): List<EricUser> {
        val ericUserList = ArrayList<EricUser>()
        // Ids with no cached user are skipped, so the result can be shorter than usersIds but
        // keeps its order.
        for (userId in usersIds) {
            val user = getUserById(userId)
            if (user != null) ericUserList.add(user)
        }
        return ericUserList
    }

    fun getUserById(id: Int): EricUser? {
        return ericUserSparseArray[id]
    }
}
