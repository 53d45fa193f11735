{"manifests":[
 {"manifest":"http://manifests.example/theme-manager/manifests/sea_themes.js","title":"Sea Themes","description":"Themes in shades of the sea","premium":false,"icon":"http://manifests.example/theme-manager/ocean/ocean_icon.png","devices":["*"]}
]}
