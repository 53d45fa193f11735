{
 "animations": [
  {
   "name": "Red Pulse",
   "desc": "A red pulse, then a pink loop",
   "ani_url": "http://downloads.example/bootanimations/red_pulse.zip",
   "icon_url": "http://downloads.example/bootanimations/red_pulse.png",
   "creator": "Stand-in",
   "width": 32,
   "height": 48,
   "framerate": 10,
   "num_parts": 2,
   "num_images": 3,
   "size": "759 B"
  },
  {
   "name": "Green Wave",
   "desc": "Three greens, looped",
   "ani_url": "http://downloads.example/bootanimations/green_wave.zip",
   "icon_url": "http://downloads.example/bootanimations/green_wave.png",
   "creator": "Stand-in",
   "width": 32,
   "height": 48,
   "framerate": 10,
   "num_parts": 1,
   "num_images": 3,
   "size": "747 B"
  },
  {
   "name": "Blue Spin",
   "desc": "Blues played once, then a loop",
   "ani_url": "http://downloads.example/bootanimations/blue_spin.zip",
   "icon_url": "http://downloads.example/bootanimations/blue_spin.png",
   "creator": "Stand-in",
   "width": 32,
   "height": 48,
   "framerate": 10,
   "num_parts": 2,
   "num_images": 4,
   "size": "962 B"
  }
 ]
}
