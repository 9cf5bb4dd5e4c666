package androidx.activity.result.contract

import android.os.Build
import android.provider.MediaStore

/** Stand-in for androidx.activity's photo-picker contract types (not served here). */
class ActivityResultContracts {
    class PickVisualMedia {
        sealed interface VisualMediaType

        object ImageAndVideo : VisualMediaType

        class MediaCapabilities

        sealed class DefaultTab {
            object PhotosTab : DefaultTab()
        }
    }

    class PickMultipleVisualMedia {
        companion object {
            /** The system picker's limit from API 33 on, else no limit. */
            fun getMaxItems(): Int =
                if (Build.VERSION.SDK_INT >= 33) MediaStore.getPickImagesMaxLimit() else Int.MAX_VALUE
        }
    }
}
