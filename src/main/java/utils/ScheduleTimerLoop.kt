/*
 * Drives ScheduleTimerUtil's ticks: it sleeps until nextTickMillis, then advances it by
 * intervalMillis and calls onTick, checking running before each step.
 */
package utils

import kotlinx.coroutines.delay

// 等到下一次触发时间后累加间隔并回调，直到停止运行
internal suspend fun ScheduleTimerUtil.runLoop() {
    var shouldTick = false
    while (true) {
        if (!shouldTick) {
            if (!running.value) break
            val currentTime = System.currentTimeMillis()
            val timeToNextTick = nextTickMillis.value - currentTime
            if (timeToNextTick > 0) {
                delay(timeToNextTick)
            }
            shouldTick = true
        } else {
            if (!running.value) break
            // onTick receives the advanced time: next 1000 and interval 500 give onTick(1500).
            nextTickMillis.value += intervalMillis.value
            onTick(nextTickMillis.value)
            shouldTick = false
        }
    }
}
