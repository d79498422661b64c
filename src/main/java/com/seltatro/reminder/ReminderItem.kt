/*
 * Holds one reminder plan and converts it to and from a JSONObject with the same nine keys, so an
 * item with a non-empty id comes back unchanged from toJson followed by fromJson.
 */
package com.seltatro.reminder

import org.json.JSONObject

/**
 * 一条提醒 / 回顾计划。由 JS 层同步，入参是一段 JSON，字段：
 *   id, kind, triggerAt, title, body, repeat, anchorAt, intervalMs, anchorDay。
 * id 为空的条目会被忽略。
 */
data class ReminderItem(
  val id: String,
  val kind: String,
  val triggerAt: Long,
  val title: String,
  val body: String,
  val repeat: String,
  val anchorAt: Long,
  val intervalMs: Long,
  val anchorDay: Int
) {
  fun toJson(): JSONObject = JSONObject().apply {
    put("id", id)
    put("kind", kind)
    put("triggerAt", triggerAt)
    put("title", title)
    put("body", body)
    put("repeat", repeat)
    put("anchorAt", anchorAt)
    put("intervalMs", intervalMs)
    put("anchorDay", anchorDay)
  }

  companion object {
    fun fromJson(json: JSONObject): ReminderItem? {
      val id = json.optString("id")
      // A missing id is rejected like an empty one. Every other field falls back to a default:
      // {"id":"a"} gives kind "unknown", title "提醒", repeat "none", an empty body and zeros.
      if (id.isEmpty()) return null
      return ReminderItem(
        id = id,
        kind = json.optString("kind", "unknown"),
        triggerAt = json.optLong("triggerAt", 0L),
        title = json.optString("title", "提醒"),
        body = json.optString("body", ""),
        repeat = json.optString("repeat", "none"),
        anchorAt = json.optLong("anchorAt", 0L),
        intervalMs = json.optLong("intervalMs", 0L),
        anchorDay = json.optInt("anchorDay", 0)
      )
    }
  }
}
