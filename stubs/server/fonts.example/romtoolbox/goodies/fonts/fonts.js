{"fonts":[
{"name":"DejaVu Serif","url":"http://fonts.example/romtoolbox/goodies/fonts/DejaVuSerif.ttf"},
{"name":"DejaVu Sans Mono","url":"http://fonts.example/romtoolbox/goodies/fonts/DejaVuSansMono.ttf"}
]}
