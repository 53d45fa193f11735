df /system /data /cache
