/*
 * Task payload: an agent id plus Compose snapshot maps for settings and form data, both null by
 * default.
 */
package model.agent

import androidx.compose.runtime.snapshots.SnapshotStateMap

data class Task (
    val public_agent_id:Int = 0,
    val settings: SnapshotStateMap<String,String>? = null,
    val form_data: SnapshotStateMap<String,String>? = null,
)
