/*
 * Runs a firmware update from a file over the USB connection held by DraroRenManager, reporting
 * progress through a callback where -1 marks failure. It checks the file and the connection
 * endpoints first. It then pauses the manager's listener and hands the opened stream to
 * FirmwareUpdateManager. The listener is resumed in a finally block whatever the outcome.
 */
package app.draroren

import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException

class FirmwareUpdater(private val draroRenManager: DraroRenManager) {

    suspend fun updateFirmware(
        firmwarePath: String,
        onProgress: (Int) -> Unit
    ): Boolean {
        val firmwareFile = File(firmwarePath)
        if (!firmwareFile.exists()) {
            Log.e("FirmwareUpdater", "Firmware file not found at path: $firmwarePath")
            onProgress(-1)
            // A missing file throws rather than returning false, after reporting -1.
            throw FileNotFoundException("Firmware file not found at path: $firmwarePath")
        }

        val connection = draroRenManager.connection
        val inEp = draroRenManager.inEndpoint
        val outEp = draroRenManager.outEndpoint

        if (connection == null || inEp == null || outEp == null) {
            Log.e("FirmwareUpdater", "Cannot perform update. Connection is not fully established or is missing endpoints.")
            onProgress(-1)
            return false
        }

        var success = false
        // The listener is stopped only after both checks pass, so the early exits never leave it
        // paused.
        draroRenManager.stopListener()
        
        try {
            Log.d("FirmwareUpdater", "[UPDATE_FLOW] Connection details obtained from DraroRenManager. Starting update protocol.")
            onProgress(0) // Начало процесса

            // use closes the stream even if the update throws.
            success = FileInputStream(firmwareFile).use { inputStream ->
                val updateManager = FirmwareUpdateManager()
                updateManager.updateFirmware(connection, inEp, outEp, inputStream, onProgress)
            }
        } catch (e: Exception) {
            Log.e("FirmwareUpdater", "[UPDATE_FLOW] A critical error occurred during the update execution.", e)
            onProgress(-1) // Ошибка
        } finally {
            draroRenManager.resumeDataListener()

            Log.d("FirmwareUpdater", "[UPDATE_FLOW] Firmware update process finished.")
        }
        return success
    }
}
