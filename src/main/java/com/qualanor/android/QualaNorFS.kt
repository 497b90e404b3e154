/*
 * Keeps a book discussion's chat in Firestore: each chat is a document in Chats tagged with
 * book_id and discussion_id, with its messages in a thread subcollection, while user presence
 * lives in Users and in each chat's users subcollection. getBookDiscussionThread opens a chat by
 * discussion id, removes earlier thread listeners and listens to its 30 newest messages, setting
 * the cursor that getNextPageThread then walks backwards 30 at a time. postDiscussionMessage
 * writes into a known chat or, given an empty chat id, creates the chat through createDiscussion,
 * which then listens to it. Snapshot changes are gathered in two shared buffers and handed to the
 * caller as ADD or DELETE batches, and the buffers are cleared right after.
 */
package com.qualanor.android

import android.util.Log
import com.qualanor.android.models.ChatMessage
import com.qualanor.android.models.ChatUser
import com.qualanor.android.models.User
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import tz.co.hosannahighertech.messagekit.commons.models.IUser

/**
 * The methods return nothing and answer through callbacks whose Int is one of the companion codes;
 * failed writes are only logged.
 */
class QualaNorFS() {

    /**
     * Buffer for one batch of added messages. Each path that fills it passes it to the callback
     * and clears it right after, so the callback gets this same list object and must copy it to
     * keep it.
     */
    val messageListAdded  = mutableListOf<ChatMessage>()
    /**
     * Same pattern for removed messages, but a batch is passed on only when it holds at least one
     * message.
     */
    val messageListDeleted  = mutableListOf<ChatMessage>()
    val db =  Firebase.firestore
    /**
     * Paging cursor holding the oldest message loaded so far. The first non-empty snapshot of
     * getBookDiscussionThread sets it, each page of getNextPageThread moves it back, and an empty
     * page resets it to null, after which paging does nothing.
     */
    var lastDocument : DocumentSnapshot? = null
    // The live listeners of the chat thread and of the online users. Listening again replaces them.
    val threadListeners = mutableListOf<ListenerRegistration>()
    var onlineUsersListener : ListenerRegistration? = null


    /**
     * With a known chat id, the message is added to that chat's thread; otherwise a new chat is
     * made for bookId and discussionId with this as its first message. On failure the error is
     * only logged and the callback is not called.
     */
    fun postDiscussionMessage(incomingMessage : ChatMessage, fsDiscId : String, bookId: Int, discussionId: Int , callback: (List<ChatMessage>, Int, String) -> Unit ) {
        if (fsDiscId.isNotEmpty()) {
            val data = hashMapOf(
                "content" to incomingMessage.message,
                "created" to incomingMessage.createdAt,
                "senderID" to incomingMessage.userChat.id,
                "senderPhoto" to incomingMessage.userChat.avatar,
                "username" to incomingMessage.userChat.name
            )

            db.collection("Chats").document(fsDiscId).collection("thread")
                .add(data)
                .addOnSuccessListener { documentReference ->
                    Log.d(TAG, "DocumentSnapshot successfully written! ${documentReference.id}")
                    val messages  = mutableListOf<ChatMessage>()
                    messages.add(incomingMessage)
                    val docID = documentReference.id
                    // In this branch the String is the id of the new message document, not of the
                    // chat.
                    callback(messages,SUBMIT,docID)
                }
                .addOnFailureListener { e -> Log.w(TAG, "Error writing document", e) }


        }
        else{
            val newDiscussion =  hashMapOf(
                "book_id" to bookId,
                "discussion_id" to discussionId
            )
            // Here SUBMIT carries the new chat's id; the message itself arrives through the ADD
            // events of the listener that starts after the first message is written.
            createDiscussion(newDiscussion, incomingMessage, callback)
        }


    }

    /**
     * Makes two writes in order: first the chat document, then, once it exists, the first message
     * in its thread.
     */
    fun createDiscussion(discussion: HashMap<String, Int>, incomingMessage : ChatMessage, callback: (List<ChatMessage>, Int, String) -> Unit) {
        val data =  hashMapOf(
            "content" to incomingMessage.message,
            "created" to incomingMessage.createdAt,
            "senderID" to incomingMessage.userChat.id,
            "senderPhoto" to incomingMessage.userChat.avatar,
            "username" to incomingMessage.userChat.name
        )

        db.collection("Chats")
            .add(discussion)
            .addOnSuccessListener { documentReference ->
                db.collection ("Chats").document(documentReference.id).collection("thread")
                    .add(data)
                    .addOnSuccessListener {messageDoc ->
                        callback(mutableListOf(incomingMessage), SUBMIT, documentReference.id)
                        // The callback runs before this listener is registered, so the caller gets
                        // the chat id before any ADD event from it; the listener's first snapshot
                        // lists the message just written as ADDED.
                        listenToDiscusion(documentReference.id,callback)
                        Log.d(TAG, "DocumentSnapshot successfully written! ${messageDoc.id}")
                    }
                    .addOnFailureListener { e -> Log.w(TAG, "Error writing document", e) }
            }
            .addOnFailureListener { e -> Log.w(TAG, "Error writing document", e) }


    }

    /**
     * Listens to the whole thread, newest first and with no limit, and adds the registration to
     * threadListeners so getBookDiscussionThread can remove it. Each snapshot yields one ADD
     * callback, even when nothing was added, and a DELETE callback only when something was
     * removed.
     */
    fun listenToDiscusion ( fsDiscId : String,  callback: (List<ChatMessage>, Int, String) -> Unit){
        threadListeners += db.collection("Chats").document(fsDiscId).collection("thread")
             .orderBy("created", Query.Direction.DESCENDING)
            .addSnapshotListener(EventListener<QuerySnapshot> { snapshots, e ->
                if (e != null) {
                    Log.w(TAG, "Listen failed.", e)
                    return@EventListener
                }

                // The first snapshot reports every existing message as ADDED; later snapshots
                // carry only the changes. Changes with no created timestamp are skipped, and
                // MODIFIED ones are only logged.
                for (dc in snapshots!!.documentChanges) {

                    val date = dc.document.getTimestamp("created")?.toDate()
                    if (date != null){
                        when (dc.type) {
                            //This one is when we get the data back the first time
                            DocumentChange.Type.ADDED -> {
                                val documentID = dc.document.id
                                // A missing field comes back as null, and toString() turns it into
                                // the text "null".
                                val messageType = dc.document.getString("content").toString()
                                val userId =  dc.document.getString("senderID").toString()
                                val username = dc.document.getString("username").toString()
                                val photoPath = dc.document.getString("senderPhoto").toString()
                                val userChat: IUser = ChatUser(userId,username,photoPath)
                                val incomingMessage = ChatMessage(documentID,messageType,userChat,date)
                                messageListAdded.add(incomingMessage)


                            }

                            DocumentChange.Type.MODIFIED -> Log.d(TAG, "Modified city: ${dc.document.data}")

                            DocumentChange.Type.REMOVED -> {
                                val documentID = dc.document.id
                                val messageType = dc.document.getString("content").toString()
                                val userId =  dc.document.getString("senderID").toString()
                                val username = dc.document.getString("username").toString()
                                val photoPath = dc.document.getString("senderPhoto").toString()
                                val userChat: IUser = ChatUser(userId,username,photoPath)
                                val incomingMessage = ChatMessage(documentID,messageType,userChat,date)
                                messageListDeleted.add(incomingMessage)

                            }
                        }
                    }


                }
                callback(messageListAdded,ADD,fsDiscId)
                messageListAdded.clear()
                if (messageListDeleted.size > 0){
                    callback(messageListDeleted,DELETE,fsDiscId)
                    messageListDeleted.clear()
                }

            })



    }

    /**
     * Only removes the document. The message leaves the screen through the REMOVED change that a
     * thread listener then delivers.
     */
    fun deleteDiscussionMessage(messageId : String, fsDiscId: String){
        db.collection("Chats").document(fsDiscId).collection("thread").document(messageId)
            .delete()
            .addOnSuccessListener {

                Log.d(TAG, "DocumentSnapshot successfully deleted!")
            }
            .addOnFailureListener { e -> Log.w(TAG, "Error writing document", e) }

    }

    /**
     * Loads the next 30 messages older than lastDocument's created time, newest first, as one ADD
     * batch. Nothing happens while lastDocument is null, and a failed query is not reported.
     */
    fun getNextPageThread( fsDiscId : String, callback: (List<ChatMessage>, Int, String) -> Unit ) {
        val lastResult =  lastDocument
        if (lastResult != null) {
            db.collection("Chats").document(fsDiscId).collection("thread")
                .orderBy("created", Query.Direction.DESCENDING).limit(30)
                .startAfter(lastResult.getTimestamp("created") )
                .get()
                .addOnSuccessListener { result ->
                    if (!result.isEmpty) {
                        // The page is in descending order, so its last document is the oldest and
                        // becomes the cursor for the next call.
                        lastDocument = result.documents[result.size() - 1]
                        for (document in result) {
                            val date = document.getTimestamp("created")?.toDate()
                            if (date != null) {
                                val documentID = document.id
                                val messageType = document.getString("content").toString()
                                val userId = document.getString("senderID").toString()
                                val username = document.getString("username").toString()
                                val photoPath = document.getString("senderPhoto").toString()
                                val userChat: IUser = ChatUser(userId, username, photoPath)
                                val incomingMessage =
                                    ChatMessage(documentID, messageType, userChat, date)
                                messageListAdded.add(incomingMessage)
                            }
                        }
                        callback(messageListAdded, ADD, fsDiscId)
                        messageListAdded.clear()
                        if (messageListDeleted.size > 0){
                            callback(messageListDeleted,DELETE,fsDiscId)
                            messageListDeleted.clear()
                        }


                    }
                        else{
                            // An empty page means there are no older messages. The cursor is
                            // cleared, so further calls do nothing until getBookDiscussionThread
                            // sets it again.
                            lastDocument = null
                        }
                }
            }



    }

    /**
     * Finds every chat whose discussion_id matches and listens to the 30 newest messages of each;
     * with more than one match, each listener reports under its own chat id. Earlier thread
     * listeners are removed first, so events from a previously opened chat stop reaching the
     * callback.
     */
    fun getBookDiscussionThread(discussionId: Int, callback: (List<ChatMessage>, Int, String) -> Unit) {
        // Shared by all listeners of this call, and true until the first non-empty snapshot
        // arrives.
        var initialResult : Boolean = true
        threadListeners.forEach { it.remove() }
        threadListeners.clear()
        db.collection("Chats")
            .whereEqualTo("discussion_id", discussionId)
            .get()
            .addOnSuccessListener { result ->
                // No chat yet (its first message makes it): an empty ADD with no chat id.
                if (result.isEmpty) callback(messageListAdded, ADD, "")
                for (document in result) {
                    // Firestore applies orderBy before limit whatever the call order, so this
                    // window holds the 30 newest messages.
                    threadListeners += document.reference.collection("thread")
                        .limit(30).orderBy("created", Query.Direction.DESCENDING)
                        .addSnapshotListener(EventListener<QuerySnapshot> { snapshots, e ->
                            if (e != null) {
                                Log.w(TAG, "Listen failed.", e)
                                return@EventListener
                            }
                            // Once the window holds 30 messages, a newer post pushes its oldest out
                            // and a delete lets the next older one in; neither is a delete or a post.
                            val oldest = if (!initialResult && snapshots != null && snapshots.size() == 30)
                                // Example: with 30 messages shown, a new post arrives as ADDED
                                // while the old 30th leaves as REMOVED. oldest is now the date of
                                // the old 29th, so the REMOVED one, being older, is skipped. When
                                // a shown message is deleted, the message that slides in as ADDED
                                // is itself documents[29], and its date is not after oldest, so
                                // only the REMOVED change passes.
                                snapshots.documents[29].getTimestamp("created")?.toDate() else null
                            // This check runs after oldest is computed, so the first snapshot has
                            // no cutoff and all its messages pass as ADDED. Its last document, the
                            // oldest, seeds the paging cursor.
                            if (snapshots != null && snapshots.size() > 0 && initialResult){
                                lastDocument = snapshots.documents[snapshots.size() - 1 ]
                                initialResult = false
                            }

                            for (dc in snapshots!!.documentChanges) {

                                val date = dc.document.getTimestamp("created")?.toDate()

                                if (date != null && (oldest == null || date.after(oldest))) {
                                    when (dc.type) {
                                        //This one is when we get the data back the first time
                                        DocumentChange.Type.ADDED -> {
                                            val documentID = dc.document.id
                                            val messageType = dc.document.getString("content").toString()
                                            val userId = dc.document.getString("senderID").toString()
                                            val username = dc.document.getString("username").toString()
                                            val photoPath = dc.document.getString("senderPhoto").toString()
                                            val userChat: IUser = ChatUser(userId, username, photoPath)
                                            val incomingMessage = ChatMessage(documentID, messageType, userChat, date
                                            )
                                            messageListAdded.add(incomingMessage)

                                        }

                                        DocumentChange.Type.MODIFIED -> Log.d(
                                            TAG,
                                            "Modified city: ${dc.document.data}"
                                        )

                                        DocumentChange.Type.REMOVED -> {
                                            val documentID = dc.document.id
                                            val messageType = dc.document.getString("content").toString()
                                            val userId = dc.document.getString("senderID").toString()
                                            val username = dc.document.getString("username").toString()
                                            val photoPath = dc.document.getString("senderPhoto").toString()
                                            val userChat: IUser = ChatUser(userId, username, photoPath)
                                            val incomingMessage = ChatMessage(documentID, messageType, userChat, date
                                                )
                                            messageListDeleted.add(incomingMessage)

                                        }
                                    }
                                }

                            }
                            // The String is the matched chat's document id, which
                            // postDiscussionMessage and getNextPageThread take as fsDiscId.
                            callback(messageListAdded, ADD, document.id)
                            messageListAdded.clear()
                            if (messageListDeleted.size > 0){
                                callback(messageListDeleted,DELETE,document.id)
                                messageListDeleted.clear()
                            }


                        }); }

                }
            .addOnFailureListener { exception ->
                Log.w(TAG, "Error getting documents: ", exception)
                // A failed lookup reports FAILED with the chat id "-1" and the shared add buffer.
                callback(messageListAdded, FAILED, "-1")
            }

    }

    /**
     * For each chat with this discussion id, listens to its users subcollection filtered to
     * isOnline true. Each callback gets a fresh list of the ids that came online in that event
     * (all online users on the first event), not the full set. A snapshot with nobody online is
     * only logged, so a user who goes offline is never reported here.
     */
    fun listenToChatOnlineUsers(discussionId: Int, callback: (ArrayList<Int>) -> Unit) {
        db.collection("Chats")
            .whereEqualTo("discussion_id", discussionId)
            .get()
            .addOnSuccessListener { result ->
                for (document in result) {
                    document.reference.collection("users").whereEqualTo("isOnline", true)
                        .addSnapshotListener(EventListener<QuerySnapshot> { snapshots, e ->
                            val userIds = arrayListOf<Int>()
                            if (e != null) {
                                Log.w(TAG, "Listen failed.", e)
                                return@EventListener
                            }

                            if (snapshots != null) {
                                if (snapshots.size() > 0) {
                                    for (dc in snapshots.documentChanges) {
                                        // A removed change is a user who went offline.
                                        if (dc.type == DocumentChange.Type.REMOVED) continue
                                        try {
                                            // Document ids are the numeric user ids; any other id
                                            // is logged and left out.
                                            val fsId =  dc.document.id.toInt()
                                            userIds.add(fsId)
                                        }
                                        catch (e: NumberFormatException) {
                                            Log.d(TAG, "Wrong format for userId")
                                        }

                                    }
                                    callback(userIds)

                                } else {
                                    Log.d(TAG, "No User Id")
                                }
                            }
                        })
                }
            }
            .addOnFailureListener { exception ->
                Log.w(TAG, "Error getting documents: ", exception)
            }
    }

    /**
     * Writes Users/{userId} with only the isOnline field; a set without merge options replaces the
     * whole document.
     */
    fun setOnlineUserStatus(status : Boolean, userId : Int){

        val data =  hashMapOf(
            "isOnline" to status,
        )


        db.collection("Users").document(userId.toString())
            .set(data)
            .addOnSuccessListener {
                Log.d(TAG, "success adding the user online")
            }
            .addOnFailureListener {
                Log.d(TAG, "error adding the user online")
            }





    }

    /**
     * A missing document and a failed read both report the user as offline.
     */
    fun getOnlineUserStatus(user: User, callback: (User, Boolean) -> Unit) {
        var isOnline: Boolean = false
        val docRef = db.collection("Users").document(user.id.toString())
        docRef.get()
            .addOnSuccessListener { document ->
                val data = document.data
                if (data != null) {
                    isOnline = data["isOnline"] as Boolean
                }
                callback(user, isOnline)
            }
            .addOnFailureListener { exception ->
                Log.d(TAG, "error getting the user status", exception)
                callback(user, false)
            }
    }

    /**
     * Keeps a single listener on all users with isOnline true and replaces any earlier one.
     * onlineUserIds persists across that listener's events and is updated by each change, so every
     * callback gets the same, current list.
     */
    fun listenToOnlineUsers(callback: (ArrayList<Int>) -> Unit){
        var onlineUserIds = arrayListOf<Int>()
        val docRef = db.collection("Users").whereEqualTo("isOnline", true)
        onlineUsersListener?.remove()
        onlineUsersListener = docRef.addSnapshotListener(EventListener<QuerySnapshot> { snapshots, e ->
            if (e != null) {
                Log.w(TAG, "Listen failed. listenToOnlineUsers", e)
                return@EventListener
            }
            if (snapshots != null) {
                // The callback runs while at least one user is online or someone went offline. Only
                // a first event with nobody online is just logged.
                if (snapshots.size() > 0 || snapshots.documentChanges.isNotEmpty()) {
                    for (dc in snapshots.documentChanges) {
                        try {
                            if(dc.type == DocumentChange.Type.REMOVED){
                                onlineUserIds.removeAt(onlineUserIds.indexOf(dc.document.id.toInt()))
                            }
                            else{
                                // New or changed online users go to the front. Example: a first
                                // event adding 5 and then 9 gives [9, 5]; if 5 then goes offline,
                                // the REMOVED change leaves [9].
                                onlineUserIds.add(0,dc.document.id.toInt())
                            }

                        }
                        catch (e: NumberFormatException) {
                            Log.d(TAG, "Wrong format for userId")
                        }

                    }
                    callback(onlineUserIds)

                } else {
                    Log.d(TAG, "No Users found Online")
                }
            }
        })

    }




    /**
     * Codes passed as the Int of the callbacks. This file sends ADD, DELETE, SUBMIT and FAILED.
     */
    companion object {
        val TAG = "QualaNorFS"
        const val UPDATE = 1
        const val MODIFY = 2
        const val ADD = 3
        const val DELETE = 4
        const val SUBMIT = 5
        const val FAILED = 6
    }


}
