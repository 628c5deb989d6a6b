/*
 * Shows a scrollable history of saved work in two tabs, chat tasks and coding jobs, or a single
 * coding job when a runId is passed in. The screen keeps all of its state in remembered
 * MutableState holders and hands them to loadAgentWork. That function fetches a page through
 * loadObject (Api.workObject by default), fills the list, cursor and paging flag, and writes a
 * status line. A busy flag and an auth-blocked flag gate every load: a load started while either
 * is set returns at once. workStatus, StatusIcon and StatusRow turn the raw status string into
 * words, an icon and a progress bar for each row.
 */
package com.lorverix.kadeai.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.lorverix.kadeai.net.Api
import com.lorverix.kadeai.net.ApiException
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable fun AgentWorkScreen(modifier: Modifier=Modifier,runId:String?=null,onBack:()->Unit,openChat:(String,String?,String)->Unit,loadObject:suspend(String)->JSONObject={Api.workObject(it)}){
    // The screen starts on the coding tab when a runId is given, and both tab buttons are disabled
    // in that case, so the tab stays fixed.
    val coding=remember{mutableStateOf(runId!=null)}
    val status=remember{mutableStateOf("Loading saved work...")}
    // Null means the work-options request has not succeeded yet. This holder has no remember keys,
    // so after one success it survives tab switches and is not fetched again.
    val codingAvailable=remember{mutableStateOf<Boolean?>(null)}
    val busy=remember{mutableStateOf(false)}
    // Set after a 401, 403 or 429; while it is true, loadAgentWork does nothing until the retry
    // button clears it.
    val authBlocked=remember{mutableStateOf(false)}
    // List state resets whenever the tab or the opened job changes
    val jobItems=remember(coding.value,runId){mutableStateOf(listOf<JSONObject>())}
    // Used only by chat-task paging; coding jobs page by offset from the current list size
    // instead.
    val cursor=remember(coding.value,runId){mutableStateOf<String?>(null)}
    val hasMore=remember(coding.value,runId){mutableStateOf(false)}
    val scope=rememberCoroutineScope()
    // Binds the screen's state holders so callers pass only whether to append.
    suspend fun load(loadMore:Boolean=false)=loadAgentWork(runId,loadObject,busy,authBlocked,status,codingAvailable,coding,jobItems,cursor,hasMore,loadMore)
    // Reruns the first-page load whenever the tab or runId changes, cancelling the previous
    // effect's coroutine.
    LaunchedEffect(coding.value,runId){load(false)}
    Column(modifier.fillMaxSize(),Arrangement.Top,Alignment.Start){KadeTopBar({},{TextButton(onClick=onBack){Text("Back")}});LazyColumn(Modifier.fillMaxSize()){item{
        Text("Work History",style=MaterialTheme.typography.headlineSmall);Text("Review saved answers, change requests, and results across your tasks.");Text("Shows your most recent requests")
        // Each tab button is disabled while its tab is active, and both are disabled in single-job
        // mode.
        Row(Modifier.semantics(mergeDescendants=true){}){TextButton(onClick={coding.value=false},enabled=coding.value&&runId==null){Text("Chat work")};TextButton(onClick={coding.value=true},enabled=!coding.value&&runId==null){Text("Coding jobs")}}
        TextButton(onClick={scope.launch{load(false)}},enabled=!busy.value&&!authBlocked.value&&runId==null){Text("Refresh")}
        Spacer(Modifier.height(8.dp))
        // The polite live region makes screen readers announce each new status text without
        // interrupting.
        Row(horizontalArrangement=Arrangement.spacedBy(8.dp),verticalAlignment=Alignment.CenterVertically){if(busy.value)CircularProgressIndicator();Text(status.value,modifier=Modifier.semantics{liveRegion=LiveRegionMode.Polite},color=MaterialTheme.colorScheme.onSurface)}
        // authBlocked must be cleared before calling load, since loadAgentWork returns immediately
        // while it is set; the old rows are dropped first.
        if(authBlocked.value)Button(onClick={jobItems.value=emptyList();authBlocked.value=false;scope.launch{load(false)}},enabled=!busy.value){Text("Try loading again")}
        // This second spinner appears only during a first load, when there are no rows to show
        // yet.
        if(busy.value&&jobItems.value.isEmpty())CircularProgressIndicator()
        Spacer(Modifier.height(8.dp))
    };items(jobItems.value,key={it.optString(if(coding.value)"runId" else "taskId")}){row->
        val id=row.optString(if(coding.value)"runId"else"taskId");Surface(Modifier.fillMaxWidth().padding(vertical=4.dp).semantics(mergeDescendants=true){contentDescription="Status: ${workStatus(row.optString("status"))}."},RoundedCornerShape(16.dp),MaterialTheme.colorScheme.surfaceVariant) {
        // take(16) plus replacing T with a space turns an ISO-style timestamp into date, hours and
        // minutes without seconds. Coding rows open by runId; chat rows hand off to
        // AgentWorkRowContent.openSavedChat.
        Column(Modifier.padding(14.dp),Arrangement.spacedBy(8.dp)){if(coding.value){Row(horizontalArrangement=Arrangement.spacedBy(8.dp),verticalAlignment=Alignment.CenterVertically){StatusIcon(row.optString("status"),Modifier.size(18.dp));Text("Coding job. Created ${row.optString("createdAt").take(16).replace("T"," ")}.",style=MaterialTheme.typography.titleSmall)};Text(row.optString("requirementSummary").ifBlank{"No requirement text saved."});StatusRow(row.optString("status"));Text("${workStatus(row.optString("status"))}. Updated ${row.optString("updatedAt").take(16).replace("T"," ")}. ${row.optString("rounds")} rounds with ${row.optString("models")}.");TextButton(onClick={openChat("coding",row.optString("requirementSummary"),id)},modifier=Modifier.semantics{contentDescription="Open saved coding job"}){Text("Open in Harness")}}else{val title=row.optString("conversationTitle").ifBlank{"Work request"};Row(horizontalArrangement=Arrangement.spacedBy(8.dp),verticalAlignment=Alignment.CenterVertically){StatusIcon(row.optString("status"),Modifier.size(18.dp));Text("$title. Created ${row.optString("createdAt").take(16).replace("T"," ")}.",style=MaterialTheme.typography.titleSmall)};StatusRow(row.optString("status"));Text("${workStatus(row.optString("status"))}. Updated ${row.optString("updatedAt").take(16).replace("T"," ")}.");if(row.optString("lastError").isNotBlank())Text(row.optString("lastError"));TextButton(onClick={AgentWorkRowContent(title,row,row,scope,openChat,coding,busy,authBlocked,status).openSavedChat()},modifier=Modifier.semantics{contentDescription="Open saved chat conversation"}){Text("Open in Conversations")}}}
    }}
    // Shown only when the last load set hasMore; load(true) appends the next page rather than
    // replacing the list.
    if(hasMore.value)item{Button(onClick={scope.launch{load(true)}},enabled=!busy.value,modifier=Modifier.padding(horizontal=16.dp,vertical=8.dp)){Text("Load 50 more")}}
}}}
/**
 * Loads one page of saved work into the screen's state: the first page, or with [append] the next.
 * AgentWorkScreen and LoadMoreItem both page through it.
 */
suspend fun loadAgentWork(runId:String?,loadObject:suspend(String)->JSONObject,busy:MutableState<Boolean>,authBlocked:MutableState<Boolean>,status:MutableState<String>,codingAvailable:MutableState<Boolean?>,coding:MutableState<Boolean>,jobItems:MutableState<List<JSONObject>>,cursor:MutableState<String?>,hasMore:MutableState<Boolean>,append:Boolean=false){
    // The runId check runs before any request, so only a matching id reaches the path built below.
    // A matching id is "r" plus 8 to 40 lowercase letters or digits; for example, "r1a2b3c4d"
    // passes with exactly 8 after the r.
    if(busy.value||authBlocked.value)return;if(runId!=null&&!runId.matches(Regex("^r[a-z0-9]{8,40}$"))){status.value="This job link is invalid.";return}
    // busy is set before the try, so the finally resets it on every exit, including the early
    // return for unavailable coding jobs.
    busy.value=true
    try{
        // A failure here leaves the value null, so the next load asks again.
        if(codingAvailable.value==null)codingAvailable.value=loadObject("api/kade/work-options").optBoolean("codingJobs")
        if(coding.value&&codingAvailable.value!=true){status.value="Coding jobs aren't available for this account.";return}
        // With 50 coding jobs already listed, appending requests offset=50, and a first page uses
        // offset=0. Chat tasks instead send the saved cursor, URL-encoded, as before=, and only
        // when appending.
        val path=if(coding.value){if(runId==null)"api/kade/harness/jobs?offset=${if(append)jobItems.value.size else 0}" else "api/kade/harness/jobs/$runId"}else{"api/agents/chat/tasks"+(if(append&&cursor.value!=null)"?before="+URLEncoder.encode(cursor.value,"UTF-8")else"")}
        // The array key follows the tab; a single-job response has no array and is read as one
        // object below.
        val result=loadObject(path);val array=result.optJSONArray(if(coding.value)"jobs"else"tasks")
        // In single-job mode, the response must echo the requested runId; a mismatch throws and
        // shows the generic load-failure text. In list mode, a missing array yields an empty list.
        val items=if(runId!=null){
            if(result.optString("runId")!=runId)error("Job identifier did not match")
            listOf(result)
        }else{(0 until(array?.length()?:0)).map{array!!.getJSONObject(it)}}
        // The previous cursor is kept so hasMore can detect a server returning the same cursor
        // again; a blank or literal "null" cursor becomes null.
        val oldCursor=cursor.value;cursor.value=result.optString("nextCursor").takeIf{it.isNotBlank()&&it!="null"}
        // Deduplicating by id keeps the first occurrence, so overlapping pages do not add repeats
        // or give LazyColumn duplicate keys.
        jobItems.value=(if(append)jobItems.value+items else items).distinctBy{ it.optString(if(coding.value)"runId" else "taskId") }
        // Chat example: the first page returns cursor c1 after null, so hasMore is true. If the
        // next page returns c1 again, hasMore turns false and paging stops. An empty page or
        // single-job mode always ends paging.
        hasMore.value=runId==null&&items.isNotEmpty()&&if(coding.value)result.optBoolean("hasMore")else cursor.value!=null&&cursor.value!=oldCursor
        // The count is the whole deduplicated list, not just the page just fetched.
        status.value=if(jobItems.value.isEmpty())"No saved work yet. Your earlier chats are in Conversations." else "${jobItems.value.size} saved requests shown."
    }catch(error:CancellationException){throw error}catch(error:Exception){authBlocked.value=error is ApiException&&error.code in listOf(401,403,429);status.value=if(authBlocked.value)"Requests stopped. Sign in again or return later." else "Couldn't load saved work. Your previous results are still here. Try Refresh."}finally{busy.value=false}
}
/**
 * The same phrase feeds both the visible row text and the row's content description; any
 * unrecognised value reads as "Status unavailable".
 */
fun workStatus(value:String)=when(value){"running"->"Working";"starting"->"Starting";"done"->"Checks passed";"completed"->"Reply saved";"failed"->"Could not finish";"stopped"->"Stopped";"interrupted"->"Interrupted; check the saved result";else->"Status unavailable"}

/** The icon for a work status; the text beside it says the status in words, so it reads as none. */
@Composable fun StatusIcon(value:String,modifier:Modifier=Modifier)=Icon(when(value){"running","starting"->Icons.Filled.Refresh;"done","completed"->Icons.Filled.CheckCircle;"failed"->Icons.Filled.Warning;"stopped","interrupted"->Icons.Filled.Close;else->Icons.Filled.Info},null,modifier,if(value=="failed")MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)

/** A bar that moves while the work is starting or running; nothing once it has ended. */
@Composable fun StatusRow(value:String){if(value=="running"||value=="starting")LinearProgressIndicator(Modifier.fillMaxWidth())}
