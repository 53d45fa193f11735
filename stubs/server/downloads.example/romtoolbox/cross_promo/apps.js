[
  {"app_name": "BusyBox Installer", "description": "Installs the BusyBox binaries that root apps use.",
   "url": "market://details?id=com.valdaza.busybox.installer", "icon": "http://downloads.example/romtoolbox/cross_promo/busybox.png",
   "pname": "com.valdaza.busybox.installer"},
  {"app_name": "Root Browser", "description": "A file manager that reaches the whole file system as root.",
   "url": "market://details?id=com.valdaza.root.browser", "icon": "http://downloads.example/romtoolbox/cross_promo/rootbrowser.png",
   "pname": "com.valdaza.root.browser"}
]
