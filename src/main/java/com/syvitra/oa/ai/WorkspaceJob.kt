/*
 * Loads workspace info for an instance off the main thread, checks the personal path and parses
 * employee workspaces. Success is handed to the view model on the main thread. Any failure goes to
 * recoverRead and then clears the verified flag.
 */
package com.syvitra.oa.ai

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

internal suspend fun workspaceJob(refreshOnly:Boolean,model:AppViewModel,snapshot:Settings.AuthSnapshot,
 instance:Instance,gen:Long,workspaceVerified:Ref.BooleanRef,verifiedPages:Ref.ObjectRef<List<Session>>,selection:Long){
// A refresh keeps an already known workspace
if(refreshOnly&&model.state.value.workspace.isNotBlank())return
val result=runCatching{
val json=model.api.workspaceInfo(snapshot,instance.id);val workspace=json.getString("path")
require(workspace.startsWith("/home/")){"个人工作目录不可用"}
val employeesJson=json.optJSONArray("employees")?:JSONArray();val employees=(0 until employeesJson.length()).map{employeesJson.getJSONObject(it)}.map{EmployeeWorkspace(it.getString("name"),it.getString("path"))}
// optBoolean yields false when a permission key is absent, so missing flags deny.
Triple(workspace,employees,json.optBoolean("can_manage_sessions")) to json.optBoolean("can_reply_employees")}
if(result.isSuccess)withContext(Dispatchers.Main){model.applyWorkspaceInfo(gen,snapshot,workspaceVerified,result.getOrThrow(),instance,verifiedPages,selection)}
// The first lambda makes recovery apply only while this generation and auth snapshot are still
// current.
result.exceptionOrNull()?.let{model.recoverRead("workspace",gen.toString(),it,
{gen==model.generation.instance&&model.settings.isCurrent(snapshot)},{model.loadSessions(true)})
withContext(Dispatchers.Main){model.clearWorkspaceVerified(gen,snapshot,workspaceVerified)}}}
