/*
 * Process-wide singleton that tracks one chairman, one record holder and a list of other members.
 * setChairman and setRecord pull that person out of members, and setMember skips anyone equal to
 * the current chairman or record. getTotalMembers returns chairman, then record, then members.
 * State lasts until clear is called.
 */
package com.evsavik.apple.evsavik_mis.helper

import android.util.Log
import com.evsavik.apple.evsavik_mis.model.data.evsavik.EvsavikEmployeeWithQB

object MemberHelper {
    private var TAG : String = "MemberHelper"

    internal var chairman : EvsavikEmployeeWithQB? = null
    internal var record : EvsavikEmployeeWithQB? = null
    internal val members : MutableList<EvsavikEmployeeWithQB> = mutableListOf()

    fun clear(){
        chairman = null
        record = null
        members.clear()
    }

    fun clearMembers(){
        members.clear()
    }

    fun removeMember(member : EvsavikEmployeeWithQB){
        if(members.contains(member))
            members.remove(member)
    }

    /**
     * Matches on user_Account rather than equals. Returns false while no chairman is set.
     */
    fun isChairman(member : EvsavikEmployeeWithQB) : Boolean{
        chairman?.let {
            return member.user_Account == it.user_Account
        }
        return false
    }

    fun isRecord(member : EvsavikEmployeeWithQB) : Boolean{
        record?.let {
            return member.user_Account == it.user_Account
        }
        return false
    }

    fun setChairman(member : EvsavikEmployeeWithQB){
        chairman = member
        if (members.contains(member))
            members.remove(member)
    }

    fun setRecord(member : EvsavikEmployeeWithQB){
        record = member
        if (members.contains(member))
            members.remove(member)
    }

    fun setMember(member : EvsavikEmployeeWithQB){
        // Uses equals here, unlike isChairman and isRecord. Duplicates are ignored, so adding C
        // twice keeps one C.
        if(member != chairman && member != record){
            if(!members.contains(member))
                members.add(member)
        }
    }

    fun setMembers(addMembers : List<EvsavikEmployeeWithQB>){
        addMembers.forEach {
            setMember(it)
        }
    }

    fun getChairman() : EvsavikEmployeeWithQB? {
        return chairman
    }

    fun getRecord() : EvsavikEmployeeWithQB? {
        return record
    }

    /**
     * Returns the live backing list, so later changes show through to callers.
     */
    fun getMembers() : List<EvsavikEmployeeWithQB> {
        return members
    }

    /**
     * Builds a fresh list each call. With chairman A, record B and members [C, D], the result is
     * [A, B, C, D]. If A is both chairman and record, A appears twice.
     */
    fun getTotalMembers() : List<EvsavikEmployeeWithQB>{
        val _list : MutableList<EvsavikEmployeeWithQB> = mutableListOf()
        chairman?.let {
            _list.add(it)
        }
        record?.let {
            _list.add(it)
        }
        Log.d(TAG,_list.toString())
        _list.addAll(members)
        return _list
    }


}
