{"package_name":"android","icons":[
 {"name":"Red Download","icon":"http://downloads.example/icon-changer/packs/red_download.png","url":"http://downloads.example/icon-changer/packs/red_download.zip","desc":"A red arrow"}
]}
