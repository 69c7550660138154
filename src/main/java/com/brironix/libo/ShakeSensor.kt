/*
 * Streams accelerometer readings to onSample only while both setWanted(true) and
 * setForeground(true) are in effect. Each setter records its flag and calls sync(), which
 * registers or unregisters this listener to match.
 */
package com.brironix.libo

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/**
 * 摇一摇用加速度源: 仅在有订阅 ([setWanted]) 且前台 ([setForeground]) 时注册监听,
 * 每个样本以 [x, y, z, 时间戳毫秒] 回调给 onSample.
 */
class ShakeSensor(context: Context, private val onSample: (DoubleArray) -> Unit) :
    SensorEventListener {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val accelerometer: Sensor? =
        sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

    private var wanted = false
    private var foreground = false
    private var registered = false

    /** 返回是否已请求采样且设备有加速度计。 */
    fun setWanted(on: Boolean): Boolean {
        wanted = on
        sync()
        // True means a subscription is on and the device has an accelerometer; it says nothing
        // about foreground state.
        return on && accelerometer != null
    }

    /** 前台进出时调用: 可见且有订阅时才采样。 */
    fun setForeground(visible: Boolean) {
        foreground = visible
        sync()
    }

    private fun sync() {
        val manager = sensorManager ?: return
        val sensor = accelerometer ?: return
        val shouldRegister = wanted && foreground
        if (shouldRegister && !registered) {
            // registered holds registerListener's result, so a registration that fails is tried
            // again on the next sync().
            registered = manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME)
        } else if (!shouldRegister && registered) {
            manager.unregisterListener(this)
            registered = false
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    override fun onSensorChanged(event: SensorEvent) {
        // Events from other sensors or with fewer than three values are ignored; for example,
        // timestamp 2500000000 ns reaches onSample as 2500.0.
        if (event.sensor.type != Sensor.TYPE_ACCELEROMETER || event.values.size < 3) return
        // SensorEvent.timestamp 为纳秒, /1e6 转为毫秒.
        onSample(
            doubleArrayOf(
                event.values[0].toDouble(),
                event.values[1].toDouble(),
                event.values[2].toDouble(),
                event.timestamp / 1e6,
            ),
        )
    }
}
