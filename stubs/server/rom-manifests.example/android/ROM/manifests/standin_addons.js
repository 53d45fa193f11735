{"addons": [
  {"name": "Google Apps", "filename": "gapps-standin.zip", "urls": ["http://roms.example/android/ROM/files/gapps-standin.zip"]}
 ],
 "choices": [
  {"name": "Kernel", "addons": [
   {"name": "Stock kernel", "filename": "kernel-stock.zip", "urls": ["http://roms.example/android/ROM/files/kernel-stock.zip"]},
   {"name": "Fast kernel", "filename": "kernel-fast.zip", "urls": ["http://roms.example/android/ROM/files/kernel-fast.zip"]}]}
 ]}
