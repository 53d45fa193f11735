{"scripts":[
{"name":"Drop caches","url":"http://downloads.example/romtoolbox/scripts/drop_caches.sh"},
{"name":"Disk usage","url":"http://downloads.example/romtoolbox/scripts/disk_usage.sh"}
]}
